/*
 * Hosts the app's Compose UI inside SelroraTheme and supplies top-level helpers used around it.
 * These are a notification permission request, a suspending start-up update check, the main
 * navigation content and a splash overlay. The activity hands itself to MainActivityContent, which
 * is the only link between these helpers and the activity shown here.
 */
package app.selrora.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import app.selrora.android.service.MandatoryUpdateManager
import app.selrora.android.ui.splash.SplashScreen
import app.selrora.android.ui.theme.SelroraTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SelroraTheme { MainActivityContent(this) }
        }
    }
}

/**
 * The system request is launched only while POST_NOTIFICATIONS is not granted; when it already is,
 * nothing happens and the launcher's result callback is never reached.
 */
fun requestNotificationPermission(activity: MainActivity, launcher: ActivityResultLauncher<String>) {
    val permission = Manifest.permission.POST_NOTIFICATIONS
    if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
        launcher.launch(permission)
    }
}

/**
 * A new MainActivityUpdateCheck is built on every call, and the caller suspends until its run
 * returns.
 */
suspend fun checkForUpdateOnStart(updateManager: MandatoryUpdateManager) {
    MainActivityUpdateCheck(updateManager).run()
}

@Composable
fun MainContent(navController: NavHostController, padding: PaddingValues) {
    // The graph object is built from the controller first and is then invoked with the given
    // padding.
    MainActivityNavGraph(navController)(padding)
}

@Composable
fun MainOverlay(onDismiss: () -> Unit) {
    // The splash's finish callback is the dismiss callback itself, so the overlay is dismissed
    // when the splash reports it is done.
    SplashScreen(onFinished = onDismiss)
}
