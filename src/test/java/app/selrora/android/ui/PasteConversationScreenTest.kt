package app.selrora.android.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import app.selrora.android.testing.mainActivityRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.selrora.android.SelroraApp
import app.selrora.android.stubs.BackendStandIn
import app.selrora.android.testing.AppTest
import app.selrora.android.testing.openFromHome
import app.selrora.android.testing.tap
import app.selrora.android.testing.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PasteConversationScreenTest : AppTest() {
    @get:Rule
    val compose = mainActivityRule()

    @Test
    fun aPastedChatGetsAReplyToItsLastIncomingMessageAndARefinementIsKeptInHistory() {
        compose.openFromHome("Paste a Conversation")
        // Generate stays disabled while the Conversation field is empty.
        compose.onNodeWithText("Generate Friendly Reply").assertIsNotEnabled()
        compose.onNodeWithText("Conversation").performTextInput("Ana: are you free tonight?\nMe: maybe, why?\nAna: dinner at 8?")
        compose.onNodeWithText("Generate Friendly Reply").assertIsEnabled().tap()
        compose.waitForText("Reply to “dinner at 8?” [Friendly:")

        compose.onNodeWithText("Shorter").tap()
        compose.waitForText("made shorter")
        val history = runBlocking { SelroraApp.instance.repository.historyItems.first() }
        // single() also shows that generating the reply stored nothing; only the refinement is
        // kept, titled by its kind and previewing the first pasted line.
        assertEquals("Refined Reply (Shorter)", history.single().title)
        assertEquals("Ana: are you free tonight?", history.single().previewText)
    }

    @Test
    fun anEtaQuestionThatTheFactsAnswerIsAnsweredWithoutTheBackend() {
        compose.openFromHome("Paste a Conversation")
        val asked = BackendStandIn.hits["conversation-reply"] ?: 0
        compose.onNodeWithText("Conversation").performTextReplacement("What's your ETA?")
        compose.onNodeWithText("About you (optional)").performTextInput("my ETA is 10 min")
        compose.onNodeWithText("Generate Friendly Reply").tap()
        compose.waitForText("10 min", substring = false)
        assertEquals(asked, BackendStandIn.hits["conversation-reply"] ?: 0)
    }
}
