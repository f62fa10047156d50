package app.selrora.android.testing

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.selrora.android.data.repository.dataStore
import app.selrora.android.stubs.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Before

/**
 * Base of the app's tests: the backend stand-in runs before the app starts, and the preferences,
 * whose DataStore outlives a test in this JVM, start empty (a person who has bought nothing).
 */
abstract class AppTest {
    init {
        BackendStandIn.start()
    }

    @Before
    fun clearPreferences() {
        runBlocking { ApplicationProvider.getApplicationContext<Context>().dataStore.edit { it.clear() } }
    }
}

fun ComposeTestRule.waitForSplashToEnd() {
    waitUntil(10_000) { onAllNodesWithText("💬").fetchSemanticsNodes().isEmpty() }
}

/** Leaves the splash and opens a Home entry, as a person would. */
fun ComposeTestRule.openFromHome(entry: String) {
    waitForSplashToEnd()
    onNodeWithText(entry).performScrollTo().performClick()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = true) {
    try {
        waitUntil(10_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println(onRoot().printToString()) // what the screen showed instead
        throw e
    }
}
