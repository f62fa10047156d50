/*
 * Drives the tone shop screen of MainActivity under Robolectric as a free person, then as a Pro
 * person after becomePro. Each test opens the shop from home and taps through the Pro sheet while
 * free, then checks that the locks lift once Pro. The list holds more rows than fit on screen, so
 * rows are scrolled into view before they are checked or tapped. card matches a tone by its name
 * and its sample together, and throws if no default tone has that name.
 */
package app.selrora.android.ui

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.selrora.android.data.model.Tone
import app.selrora.android.testing.AppTest
import app.selrora.android.testing.becomePro
import app.selrora.android.testing.mainActivityRule
import app.selrora.android.testing.openFromHome
import app.selrora.android.testing.tap
import app.selrora.android.testing.waitForNode
import app.selrora.android.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ToneShopScreenTest : AppTest() {
    @get:Rule
    val compose = mainActivityRule()

    /**
     * onNode expects exactly one node with a scroll-to action, so this fails if the screen holds
     * none or several.
     */
    private fun scrollTo(text: String) =
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /** Scrolls the list to a row that is about to appear. */
    private fun waitAndScrollTo(text: String) = compose.waitUntil(10_000) { runCatching { scrollTo(text) }.isSuccess }

    /** The tone's card: its merged texts hold the tone's name. */
    private fun card(tone: String) = compose.onNode(hasText(tone) and hasText(Tone.DEFAULT_TONES.first { it.name == tone }.sample))

    /**
     * Covers a locked default tone: the Pro sheet it opens, the failed buy and restore, and
     * activation once Pro.
     */
    @Test
    fun aLockedToneOpensTheProSheetWhereAFreeTapBuysNothingAndOnceProItCanBeActivated() {
        compose.openFromHome("Tone Shop")
        // substring lets a name match inside a longer text on its card.
        for (tone in Tone.DEFAULT_TONES) {
            scrollTo(tone.name)
            compose.onNodeWithText(tone.name, substring = true).assertExists()
        }
        scrollTo("Friendly")
        // Friendly starts active for a free person.
        card("Friendly").assert(hasText("ACTIVE"))
        card("Flirty").assert(hasContentDescription("Locked")).tap()
        compose.waitForText("👑 Selrora Pro")

        // No Play Store here: the tap launches no billing flow, so nothing is bought.
        compose.onNodeWithText("Monthly Access").tap()
        compose.waitForNode(hasText("👑 Selrora Pro"), present = false)
        card("Flirty").tap()
        // Restore fails here. A count of 1 shows it gave a single toast and the Monthly Access tap
        // gave none.
        compose.onNodeWithText("Restore Purchases").tap()
        compose.waitForIdle()
        assertEquals("Purchases could not be restored.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
        card("Flirty").assert(hasContentDescription("Locked"))
        compose.onNodeWithContentDescription("Close sheet").tap()

        becomePro()
        // Pro state reaches the screen asynchronously, so the test waits for the lock to go before
        // tapping.
        compose.waitForNode(hasText("Flirty") and hasContentDescription("Locked"), present = false)
        card("Flirty").tap()
        compose.waitForNode(hasText("Flirty") and hasText("ACTIVE"))

        compose.onNodeWithContentDescription("Back").tap()
        // The home screen names the tone chosen in the shop.
        compose.waitForText("Active tone: 😘 Flirty")
    }

    @Test
    fun aFreePersonsNewOpensTheProSheetAndAProPersonCreatesActivatesAndDeletesACustomTone() {
        compose.openFromHome("Tone Shop")
        scrollTo("+ New")
        compose.onNodeWithText("+ New").tap()
        compose.waitForText("👑 Selrora Pro")
        compose.onNodeWithContentDescription("Close sheet").tap()
        becomePro()
        // This waits until no node at all carries the Locked description.
        compose.waitForNode(hasContentDescription("Locked"), present = false)

        scrollTo("+ New")
        compose.onNodeWithText("+ New").tap()
        compose.onNodeWithText("Name").performTextInput("Chill")
        compose.onNodeWithText("Emoji").performTextInput("🧊")
        compose.onNodeWithText("How it should sound").performTextInput("Relaxed and easygoing")
        compose.onNodeWithText("Create").tap()
        // The created row appears asynchronously, so scrolling is retried until it exists.
        waitAndScrollTo("Chill")

        compose.onNodeWithText("Chill").tap()
        compose.waitForNode(hasText("Chill") and hasText("ACTIVE"))
        compose.onNodeWithContentDescription("Delete Chill").tap()
        compose.waitForNode(hasText("Chill"), present = false)
    }
}
