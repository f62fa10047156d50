/*
 * Builds light and dark Material 3 color schemes from the palette and wraps the content in a
 * MaterialTheme using the scheme that darkTheme selects; darkTheme defaults to the system setting.
 * Inside a real Activity, it also paints the status bar with the scheme background and sets the
 * icon contrast to match.
 */
package app.selrora.android.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val DarkColorScheme: ColorScheme =
    darkColorScheme(
        primary = CharmPink,
        onPrimary = Color.White,
        secondary = CharmPurple,
        tertiary = CharmCyan,
        background = BackgroundDark,
        onBackground = TextPrimaryDark,
        surface = SurfaceGlassDark,
        onSurface = TextPrimaryDark,
    )

private val LightColorScheme: ColorScheme =
    lightColorScheme(
        primary = CharmPink,
        onPrimary = Color.White,
        secondary = CharmPurple,
        tertiary = CharmCyan,
        background = BackgroundLight,
        onBackground = TextPrimaryLight,
        surface = SurfaceGlassLight,
        onSurface = TextPrimaryLight,
    )

@Composable
fun SelroraTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val scheme = if (darkTheme) DarkColorScheme else LightColorScheme
    val view = LocalView.current

    // Edit mode is the layout preview, which has no real window, and the context check guards the
    // Activity cast below.
    if (!view.isInEditMode && view.context is Activity) {
        // SideEffect runs after every successful composition, so the window keeps following
        // changes to darkTheme.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = scheme.background.toArgb()
            // Light status bars get dark icons, which stay readable on the light background.
            WindowCompat.getInsetsController(window, view)
                .isAppearanceLightStatusBars = !darkTheme
        }
    }

    MaterialTheme(
        colorScheme = scheme,
        content = content,
    )
}
