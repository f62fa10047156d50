/*
 * Works the Conversation Starters screen and its Favorites list through the main activity. One
 * test makes the person Pro and generates an opener in a paid tone, then refines and saves it. It
 * then finds the opener in Favorites, copies it and removes it. The other test checks that a blank
 * topic can't generate and that a free person sees only the free tone. Clipboard contents are read
 * back through the system ClipboardManager.
 */
package app.selrora.android.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import app.selrora.android.testing.mainActivityRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.selrora.android.testing.AppTest
import app.selrora.android.testing.becomePro
import app.selrora.android.testing.openFromHome
import app.selrora.android.testing.tap
import app.selrora.android.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartersAndFavoritesTest : AppTest() {
    @get:Rule
    val compose = mainActivityRule()

    private fun clipboardText() =
        (compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text.toString()

    @Test
    fun anOpenerIsGeneratedRefinedSavedAndThenOpenedAndRemovedInFavorites() {
        // Flirty is a paid tone; the test's own call makes the person Pro.
        becomePro()
        compose.openFromHome("Conversation Starters")
        compose.onNodeWithText("Who and what").performTextInput("a coworker who loves hiking")
        compose.onNodeWithText("Flirty").tap()
        compose.onNodeWithText("Playful").tap()
        compose.onNodeWithText("Generate Opener").tap()
        compose.waitForText("Opener about “a coworker who loves hiking”, playful [Flirty:")

        compose.onNodeWithText("Shorter").tap()
        // Kept as a marker, because the same text must show after refining, in Favorites and on
        // the clipboard.
        val refined = "made shorter [Flirty:"
        compose.waitForText(refined)
        compose.onNodeWithContentDescription("Save to Favorites").tap()
        // Lets pending work from the save run before the screen is left.
        compose.waitForIdle()

        compose.onNodeWithContentDescription("Back").tap()
        compose.onNode(hasText("Favorites") and hasClickAction()).tap()
        compose.waitForText(refined)
        compose.onNodeWithText("a coworker who loves hiking").assertExists()
        // Open puts the starter on the clipboard, as the next assertion checks.
        compose.onNodeWithText("Open").tap()
        assertEquals(true, clipboardText().contains(refined))
        compose.onNodeWithText("Remove").tap()
        compose.waitForText("No saved starters yet", substring = false)
    }

    @Test
    fun aBlankTopicCannotGenerateAndLockedTonesAreNotOffered() {
        compose.openFromHome("Conversation Starters")
        // Spaces alone count as blank, so Generate Opener stays disabled.
        compose.onNodeWithText("Who and what").performTextInput("   ")
        compose.onNodeWithText("Generate Opener").assertIsNotEnabled()
        // A free person is offered the free tone only.
        compose.onNodeWithText("Friendly").assertExists()
        compose.onNodeWithText("Flirty").assertDoesNotExist()
    }
}
