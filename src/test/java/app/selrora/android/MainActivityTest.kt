package app.selrora.android

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.selrora.android.stubs.BackendStandIn
import app.selrora.android.testing.AppTest
import app.selrora.android.testing.waitForSplashToEnd
import app.selrora.android.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startEndsTheSplashOnHomeAndTheBottomBarReachesEveryTopScreenAndARecreateShowsNoSplash() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForSplashToEnd()
            it.recreate()
            compose.onNodeWithText("Paste a Conversation").assertExists()
            compose.onNodeWithText("💬").assertDoesNotExist()
            compose.onNodeWithText("Paste a Conversation").assertExists()
            for ((label, shown) in listOf(
                "History" to "No history yet",
                "Favorites" to "No saved starters yet",
                "Settings" to "REPLY LANGUAGE",
                "Home" to "Paste a Conversation",
            )) {
                compose.onNode(hasText(label) and hasClickAction()).performClick()
                compose.onNodeWithText(shown).assertExists()
            }
        }
    }

    @Test
    fun aVersionDocumentThatForcesAnUpdateCoversTheAppUntilRetryFindsItLifted() {
        val lifted = BackendStandIn.versionDocument
        BackendStandIn.versionDocument =
            """{"android":{"versionCode":2,"versionName":"2.0.0","forceUpdate":true,"updateUrl":"https://downloads.example/selrora-2.apk"}}"""
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForText("Update Required")
                compose.onNodeWithText("Installed version: 1.0.0").assertExists()
                compose.onNodeWithText("Latest version: 2.0.0").assertExists()

                compose.onNodeWithText("Update").performClick()
                val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, opened.action)
                assertEquals(Uri.parse("https://downloads.example/selrora-2.apk"), opened.data)

                BackendStandIn.versionDocument = lifted
                compose.onNodeWithText("Retry").performClick()
                compose.waitUntil(10_000) { compose.onAllNodesWithText("Update Required").fetchSemanticsNodes().isEmpty() }
            }
        } finally {
            BackendStandIn.versionDocument = lifted
        }
    }
}
