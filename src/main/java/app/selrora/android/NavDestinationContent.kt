/*
 * Holds composable lambdas that render the history, favorites and settings screens; each ignores
 * the back stack entry and animation scope it receives.
 */
package app.selrora.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import app.selrora.android.ui.favorites.FavoritesScreen
import app.selrora.android.ui.history.HistoryScreen
import app.selrora.android.ui.settings.SettingsScreen

// Shared content lambdas for the history, favorites and settings navigation destinations.
internal object NavDestinationContent {
    /**
     * Typed to match the content parameter of a navigation-compose destination, so it can be
     * passed there directly.
     */
    internal val history: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        HistoryScreen()
    }

    internal val favorites: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        FavoritesScreen()
    }

    internal val settings: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        SettingsScreen()
    }
}
