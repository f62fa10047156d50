/*
 * Closed set of navigation destinations, each a singleton object holding its route string.
 */
package app.selrora.android.ui.navigation

/**
 * Because the class is sealed, a when over Screen can be exhaustive without an else branch.
 */
sealed class Screen(val route: String) {
    object Home : Screen("home")
    object KeyboardSetup : Screen("keyboard_setup")
    object Paste : Screen("paste")
    object Screenshot : Screen("screenshot")
    object Settings : Screen("settings")
    object Favorites : Screen("favorites")
    object History : Screen("history")
    object Starters : Screen("starters")
    object ToneShop : Screen("toneshop")
}
