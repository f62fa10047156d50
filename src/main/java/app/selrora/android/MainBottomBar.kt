package app.selrora.android

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/**
 * Shown only on the four top-level screens. A tap pops back to the start destination before
 * navigating, so switching tabs never piles copies of them on the back stack.
 */
@Composable
fun MainBottomBar(
    showBottomNav: Boolean,
    items: List<BottomNavItem>,
    currentRoute: String?,
    navController: NavHostController,
) {
    if (!showBottomNav) return
    NavigationBar {
        items.forEach { item ->
            NavigationBarItem(
                selected = currentRoute == item.route,
                onClick = {
                    if (currentRoute != item.route) {
                        navController.navigate(item.route) {
                            popUpTo(navController.graph.findStartDestination().id)
                            launchSingleTop = true
                        }
                    }
                },
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label) },
            )
        }
    }
}
