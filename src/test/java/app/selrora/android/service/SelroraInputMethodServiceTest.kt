package app.selrora.android.service

import android.app.Activity
import android.os.Looper
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.selrora.android.SelroraApp
import app.selrora.android.stubs.BackendStandIn
import app.selrora.android.testing.AppTest
import app.selrora.android.testing.becomePro
import app.selrora.android.testing.waitForText
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The keyboard service bound to an EditText the way Android binds it (the editor's InputConnection
 * and EditorInfo handed to the service's InputMethod), its keys tapped as a person would.
 */
@RunWith(AndroidJUnit4::class)
class SelroraInputMethodServiceTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var controller: ServiceController<SelroraInputMethodService>
    private lateinit var editor: EditText

    private val chatHits get() = BackendStandIn.hits["chat"] ?: 0

    /**
     * An editor in an activity, and the keyboard started on it with its keys shown. The keyboard's
     * view sits under the editor in the activity's window: the IME's own window can't get a window
     * token without the system server.
     */
    private fun openKeyboard(inputType: Int = InputType.TYPE_CLASS_TEXT) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        editor = EditText(activity).also { it.inputType = inputType }
        controller = Robolectric.buildService(SelroraInputMethodService::class.java).create()
        val service = controller.get()
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(editor)
            addView(service.onCreateInputView())
        })
        val info = EditorInfo()
        (service.onCreateInputMethodInterface() as InputMethod).startInput(editor.onCreateInputConnection(info), info)
        service.onStartInputView(info, false)
        compose.onNodeWithContentDescription("Show keys").performClick()
    }

    private fun type(keys: String) = keys.forEach { compose.onNodeWithText("$it").performClick() }

    /** Lets the 450 ms debounce pass on the main looper's clock. */
    private fun passDebounce() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** Gives a request that should not exist the time to reach the stand-in. */
    private fun waitForStrayRequest() = repeat(50) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    @After
    fun stopService() {
        if (::controller.isInitialized) controller.destroy()
    }

    @Test
    fun typingShowsTheBackendsSuggestionAfterTheDebounceAndTappingItReplacesTheText() {
        openKeyboard()
        val before = chatHits
        type("hi")
        assertEquals("hi", editor.text.toString())

        passDebounce()
        compose.waitForText("Reply to “hi” [Friendly:")
        // Only the last keystroke within the debounce reaches the backend.
        assertEquals(1, chatHits - before)

        val reply = "Reply to “hi” [Friendly: Respond in a warm, empathetic, and approachable texting style | English]"
        compose.onNodeWithText(reply).performClick()
        assertEquals(reply, editor.text.toString())
    }

    @Test
    fun switchingTheToneStoresItAndAsksAgainInThatTone() {
        // Only Friendly is free; Pro unlocks the others.
        becomePro()
        openKeyboard()
        compose.waitForText("😘 Flirty")
        type("hi")
        passDebounce()
        compose.waitForText("Reply to “hi” [Friendly:")

        compose.onNodeWithText("😘 Flirty").performClick()
        compose.waitForText("Reply to “hi” [Flirty:")
        assertEquals("Flirty", runBlocking { SelroraApp.instance.repository.selectedToneFlow.first().name })
    }

    @Test
    fun backspacingTheLastCharacterClearsTheSuggestionAndAsksNothing() {
        openKeyboard()
        val before = chatHits
        type("h")
        passDebounce()
        compose.waitForText("Reply to “h” [Friendly:")

        compose.onNodeWithText("⌫").performClick()
        assertEquals("", editor.text.toString())
        passDebounce()
        waitForStrayRequest()
        compose.onNodeWithText("Type a message, or tap ↻ for an opener").assertExists()
        assertEquals(1, chatHits - before)
    }

    @Test
    fun refreshWithAnEmptyEditorShowsAnOpenerAndATone() {
        becomePro()
        openKeyboard()
        compose.onNodeWithContentDescription("New suggestion").performClick()
        compose.waitForText("Opener about “start a fun, charming text conversation”, natural [Friendly:")

        // The editor is still empty, so a tone switch asks for an opener in that tone.
        compose.onNodeWithText("😘 Flirty").performClick()
        compose.waitForText("Opener about “start a fun, charming text conversation”, natural [Flirty:")
    }

    @Test
    fun aPasswordFieldGetsNoSuggestion() {
        openKeyboard(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val before = chatHits
        type("hi")
        assertEquals("hi", editor.text.toString())

        passDebounce()
        waitForStrayRequest()
        compose.onNodeWithText("Type a message, or tap ↻ for an opener").assertExists()
        assertEquals(before, chatHits)
    }

    @Test
    fun shiftTypesOneCapitalAndCapsLockKeepsThem() {
        openKeyboard()
        compose.onNodeWithText("⇧").performClick()
        type("Hi")
        compose.onNodeWithText("⇧").performClick()
        compose.onNodeWithText("⬆").performClick()
        type("OK")
        compose.onNodeWithText("⇪").assertExists()
        assertEquals("HiOK", editor.text.toString())
    }
}
