/*
 * Builds the app's navigation host from a class that wraps a NavHostController and exposes a
 * composable invoke operator, which the caller runs with the scaffold's inner padding. Nine routes
 * from Screen each map to one screen composable, and the graph starts at Home. Home receives the
 * controller itself so it can navigate onward. Screenshot, Paste, Starters, ToneShop and
 * KeyboardSetup instead receive a back callback that pops the stack. History, Favorites and
 * Settings get neither.
 */
package app.selrora.android

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import app.selrora.android.ui.favorites.FavoritesScreen
import app.selrora.android.ui.history.HistoryScreen
import app.selrora.android.ui.home.HomeScreen
import app.selrora.android.ui.navigation.Screen
import app.selrora.android.ui.paste.PasteConversationScreen
import app.selrora.android.ui.screenshot.ScreenshotScreen
import app.selrora.android.ui.settings.KeyboardSetupScreen
import app.selrora.android.ui.settings.SettingsScreen
import app.selrora.android.ui.starters.ConversationStartersScreen
import app.selrora.android.ui.toneshop.ToneShopScreen

class MainActivityNavGraph(private val navController: NavHostController) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The start destination must be one of the routes registered in the builder lambda below.
        NavHost(
            navController = navController,
            startDestination = Screen.Home.route,
            // Only the bottom inset of the scaffold padding is applied.
            modifier = Modifier.padding(bottom = innerPadding.calculateBottomPadding())
        ) {
            composable(Screen.Home.route) { HomeScreen(navController = navController) }
            composable(Screen.History.route) { HistoryScreen() }
            composable(Screen.Favorites.route) { FavoritesScreen() }
            composable(Screen.Settings.route) { SettingsScreen() }
            // Each onBack pops the current destination, returning to whatever screen was beneath
            // it on the stack.
            composable(Screen.Screenshot.route) { ScreenshotScreen(onBack = { navController.popBackStack() }) }
            composable(Screen.Paste.route) { PasteConversationScreen(onBack = { navController.popBackStack() }) }
            composable(Screen.Starters.route) { ConversationStartersScreen(onBack = { navController.popBackStack() }) }
            composable(Screen.ToneShop.route) { ToneShopScreen(onBack = { navController.popBackStack() }) }
            composable(Screen.KeyboardSetup.route) { KeyboardSetupScreen(onBack = { navController.popBackStack() }) }
        }
    }
}
