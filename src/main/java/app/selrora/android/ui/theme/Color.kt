/*
 * Declares the fixed ARGB colors, some of which Theme.kt feeds into its light and dark Material
 * schemes. The first byte of each literal is alpha.
 */
package app.selrora.android.ui.theme

import androidx.compose.ui.graphics.Color

// Brand palette.
val CharmPink = Color(0xFFFF2D55)
val CharmPinkDark = Color(0xFFD61840)
val CharmPurple = Color(0xFFAF52DE)
val CharmCyan = Color(0xFF32ADE6)
val CharmGold = Color(0xFFFFCC00)

val SurfaceGlassLight = Color(0xCCFFFFFF) // white 80%
val SurfaceGlassDark = Color(0xCC1C1C1E) // near-black 80%
val BackgroundLight = Color(0xFFF2F2F7)
val BackgroundDark = Color(0xFF000000)
val TextPrimaryLight = Color(0xFF000000)
val TextSecondaryLight = Color(0xFF8E8E93)
val TextPrimaryDark = Color(0xFFFFFFFF)
/**
 * Same grey as TextSecondaryLight, so secondary text keeps one shade in both modes.
 */
val TextSecondaryDark = Color(0xFF8E8E93)
