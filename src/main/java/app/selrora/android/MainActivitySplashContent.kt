package app.selrora.android

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.selrora.android.ui.splash.SplashScreen

/**
 * Shares the caller's state object, so clearing it here changes what the caller shows.
 */
class MainActivitySplashContent(private val showSplash: MutableState<Boolean>) {
    @Composable
    fun invoke(scope: AnimatedVisibilityScope) {
        // Hides the splash once the splash screen reports it is done.
        SplashScreen { showSplash.value = false }
    }
}
