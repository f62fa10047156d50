/*
 * Fills the screen with a purple-to-pink gradient, an emoji and the app name. It then calls
 * onFinished once after 1200 ms. rememberUpdatedState makes the call reach the newest lambda, even
 * if the caller passes a different one during the wait, without restarting the timer.
 */
package app.selrora.android.ui.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.selrora.android.ui.theme.CharmPink
import app.selrora.android.ui.theme.CharmPurple
import kotlinx.coroutines.delay

/**
 * Brand screen shown over the app at start; it ends itself after a short moment and reports it.
 */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    val currentOnFinished = rememberUpdatedState(onFinished)
    // Keyed on Unit, the timer starts once per entry into composition; leaving composition cancels
    // the delay, and onFinished is then not called.
    LaunchedEffect(Unit) {
        delay(1200)
        currentOnFinished.value()
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(CharmPurple, CharmPink))),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("💬", fontSize = 56.sp)
        Spacer(Modifier.height(12.dp))
        Text("Selrora", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
    }
}
