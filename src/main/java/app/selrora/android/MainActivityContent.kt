/*
 * Builds the main activity's root Compose UI. On Android 13 and above it asks once for
 * notification permission. It then lays out a navigation scaffold whose bottom bar shows only on
 * four top-level routes. Over that it stacks a start overlay and, when the update manager reports
 * a requirement, a mandatory update screen. Later children of the Box draw on top, so the update
 * screen covers everything beneath it.
 */
package app.selrora.android

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.selrora.android.ui.navigation.Screen
import app.selrora.android.ui.update.MandatoryUpdateScreen

@Composable
fun MainActivityContent(activity: MainActivity) {
    // The launcher and the request exist only on API 33 and above, and the empty result callback
    // ignores the answer, so a denial changes nothing on screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val permissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = { }
        )

        // Keyed on Unit, this runs once when the composition starts, not on recomposition; a
        // recreated activity builds a new composition and asks again.
        LaunchedEffect(Unit) {
            requestNotificationPermission(activity, permissionLauncher)
        }
    }

    // Saved with the activity's state, so the overlay shows once at a real start and not again
    // after a configuration change.
    var isVisible by rememberSaveable { mutableStateOf(true) }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        val navController = rememberNavController()

        // Get current route for bottom navigation
        val navBackStackEntry by navController.currentBackStackEntryAsState()
        // Before the graph has a destination this is null, and null is in none of the routes
        // below, so the bottom bar stays hidden.
        val currentRoute = navBackStackEntry?.destination?.route

        // Determine if we should show bottom nav
        val showBottomNav = currentRoute in listOf(
            Screen.Home.route,
            Screen.History.route,
            Screen.Favorites.route,
            Screen.Settings.route
        )

        // Define bottom nav items
        val bottomNavItems = listOf(
            BottomNavItem(
                route = Screen.Home.route,
                label = "Home",
                icon = Icons.Default.Home
            ),
            BottomNavItem(
                route = Screen.History.route,
                label = "History",
                icon = Icons.Default.History
            ),
            BottomNavItem(
                route = Screen.Favorites.route,
                label = "Favorites",
                icon = Icons.Default.Star
            ),
            BottomNavItem(
                route = Screen.Settings.route,
                label = "Settings",
                icon = Icons.Default.Settings
            )
        )

        // Disable scaffold insets
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            bottomBar = { MainBottomBar(showBottomNav, bottomNavItems, currentRoute, navController) },
            contentWindowInsets = WindowInsets(0, 0, 0, 0), // No automatic insets
        ) { padding ->
            MainContent(navController, padding)
        }


        val app = SelroraApp.instance
        val updateManager = app.updateManager
        // Both flows are collected as state, so any change from the update manager recomposes this
        // block and can show or hide the update screen.
        val requirement by updateManager.requirement.collectAsState()
        val isChecking by updateManager.isChecking.collectAsState()

        // Runs one update check per composition, in parallel with the overlay being shown.
        LaunchedEffect(Unit) {
            checkForUpdateOnStart(updateManager)
        }

        // With no enter transition the overlay is present from the first frame. On dismiss it
        // fades over 400 ms and is then removed from composition.
        AnimatedVisibility(
            visible = isVisible,
            enter = EnterTransition.None,
            exit = fadeOut(animationSpec = tween(durationMillis = 400))
        ) {
            MainOverlay(onDismiss = { isVisible = false })
        }

        // Composed last, so it draws above the overlay and navigation whenever a requirement
        // exists. The retry button starts a fresh check, and isChecking lets the screen reflect
        // it.
        requirement?.let { req ->
            MandatoryUpdateScreen(
                requirement = req,
                isChecking = isChecking,
                onUpdateClick = {
                    updateManager.openUpdateUrl(req)
                },
                onRetryClick = {
                    updateManager.checkForUpdate()
                }
            )
        }
    }
}
