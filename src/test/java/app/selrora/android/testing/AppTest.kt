package app.selrora.android.testing

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import app.selrora.android.MainActivity
import app.selrora.android.SelroraApp
import app.selrora.android.stubs.BackendStandIn
import java.time.Duration
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Shadows.shadowOf

/**
 * Base of the app's tests: the backend stand-in runs before the app starts. Each app starts with
 * empty preferences, as a person who has bought nothing (see ProviderInstallingTestRunner).
 */
abstract class AppTest {
    init {
        BackendStandIn.start()
    }
}

/**
 * Makes the person Pro through the app's own test hook, and waits until that is stored. Each
 * first() reads the stored value anew: a DataStore collector that starts during the write may
 * miss it.
 */
fun becomePro() {
    val billing = SelroraApp.instance.billingManager
    billing.setProForTesting(true)
    runBlocking { withTimeout(5_000) { while (!billing.isProFlow.first()) delay(20) } }
}

/**
 * The compose test rule would run the screens' coroutines unconfined, so code after a suspending
 * call (a toast, say) would go on on another thread; here they stay on the main thread, as on a
 * device. (Screens that collect WorkManager's flows need the rule's own context.)
 */
val mainThreadEffects: CoroutineContext = Dispatchers.Main

@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule(MainActivity::class.java, mainThreadEffects)

fun ComposeTestRule.waitForSplashToEnd() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    waitUntil(10_000) { onAllNodesWithText("💬").fetchSemanticsNodes().isEmpty() }
}

/** Leaves the splash and opens a Home entry, as a person would. */
fun ComposeTestRule.openFromHome(entry: String) {
    waitForSplashToEnd()
    onNodeWithText(entry).tap()
}

/**
 * A tap through the node's click action. A focused text field scrolls itself back into view, so a
 * tap at screen coordinates can miss a node that was scrolled to.
 */
fun SemanticsNodeInteraction.tap(): SemanticsNodeInteraction = performSemanticsAction(SemanticsActions.OnClick)

fun ComposeTestRule.waitForText(text: String, substring: Boolean = true) = waitForNode(hasText(text, substring))

/** Waits until a node matches (or, with present = false, until none does). */
fun ComposeTestRule.waitForNode(matcher: SemanticsMatcher, present: Boolean = true) {
    try {
        waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }
    } catch (e: Throwable) {
        println(onRoot().printToString()) // what the screen showed instead
        throw e
    }
}
