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
import app.selrora.android.testing.mainActivityRule
import app.selrora.android.testing.openFromHome
import app.selrora.android.testing.tap
import app.selrora.android.testing.waitForNode
import app.selrora.android.testing.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ToneShopScreenTest : AppTest() {
    @get:Rule
    val compose = mainActivityRule()

    private fun scrollTo(text: String) =
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /** Scrolls the list to a row that is about to appear. */
    private fun waitAndScrollTo(text: String) = compose.waitUntil(10_000) { runCatching { scrollTo(text) }.isSuccess }

    /** The tone's card: its merged texts hold the tone's name. */
    private fun card(tone: String) = compose.onNode(hasText(tone) and hasText(Tone.DEFAULT_TONES.first { it.name == tone }.sample))

    @Test
    fun aLockedToneOpensTheProSheetAndOnceItsPackIsBoughtItCanBeActivated() {
        compose.openFromHome("Tone Shop")
        for (tone in Tone.DEFAULT_TONES) {
            scrollTo(tone.name)
            compose.onNodeWithText(tone.name, substring = true).assertExists()
        }
        scrollTo("Friendly")
        card("Friendly").assert(hasText("ACTIVE"))
        card("Flirty").assert(hasContentDescription("Locked")).tap()
        compose.waitForText("👑 Selrora Pro")

        compose.onNodeWithText("Unlock Playful, Teasing, and Spicy tones").tap()
        compose.waitForNode(hasText("Flirty") and hasContentDescription("Locked"), present = false)
        card("Flirty").tap()
        compose.waitForNode(hasText("Flirty") and hasText("ACTIVE"))

        compose.onNodeWithContentDescription("Back").tap()
        compose.waitForText("Active tone: 😘 Flirty")
    }

    @Test
    fun aFreePersonsNewOpensTheProSheetAndAProPersonCreatesActivatesAndDeletesACustomTone() {
        compose.openFromHome("Tone Shop")
        scrollTo("+ New")
        compose.onNodeWithText("+ New").tap()
        compose.waitForText("👑 Selrora Pro")
        compose.onNodeWithText("Yearly Access").tap()
        compose.waitForNode(hasContentDescription("Locked"), present = false)

        scrollTo("+ New")
        compose.onNodeWithText("+ New").tap()
        compose.onNodeWithText("Name").performTextInput("Chill")
        compose.onNodeWithText("Emoji").performTextInput("🧊")
        compose.onNodeWithText("How it should sound").performTextInput("Relaxed and easygoing")
        compose.onNodeWithText("Create").tap()
        waitAndScrollTo("Chill")

        compose.onNodeWithText("Chill").tap()
        compose.waitForNode(hasText("Chill") and hasText("ACTIVE"))
        compose.onNodeWithContentDescription("Delete Chill").tap()
        compose.waitForNode(hasText("Chill"), present = false)
    }
}
