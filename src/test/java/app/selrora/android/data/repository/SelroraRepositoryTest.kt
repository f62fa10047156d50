/*
 * Drives the repository against BackendStandIn, the local HTTP server that writes each answer from
 * the request it received. That server puts the tone name, prompt prefix and language name into
 * every answer, so comparing returned strings proves which stored selections the repository sent.
 * The tests also cover how the server's error bodies and HTTP error statuses become failed
 * Results. Finally, they check how tone and language codes stored in DataStore fall back once they
 * match nothing.
 */
package app.selrora.android.data.repository

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.selrora.android.SelroraApp
import app.selrora.android.data.model.ConversationMessage
import app.selrora.android.data.model.CustomTone
import app.selrora.android.data.model.Language
import app.selrora.android.data.model.Tone
import app.selrora.android.testing.AppTest
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException

@RunWith(AndroidJUnit4::class)
class SelroraRepositoryTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<SelroraApp>()
    private val repository = app.repository

    @Test
    fun eachCallSendsTheStoredToneAndLanguageAndReturnsWhatTheBackendWrote() = runBlocking {
        val funny = Tone.DEFAULT_TONES.single { it.name == "Funny" }
        repository.setSelectedTone(funny)
        repository.setSelectedLanguage(Language.SUPPORTED.single { it.name == "Spanish" })
        // Same layout as BackendStandIn.voice: "[name: promptPrefix | language name]".
        val voice = "[Funny: ${funny.promptPrefix} | Spanish]"

        // The curly quotes are the ones the server writes around the message; plain quotes would
        // not match.
        assertEquals("Reply to “hi there” $voice", repository.getLiveChatSuggestion("hi there").getOrThrow())
        val messages = listOf(ConversationMessage(0, "Ana", "are you free?", false))
        assertEquals(
            "Reply to “are you free?” knowing “busy until 6” $voice",
            repository.generateConversationReply(messages, "are you free?", userFacts = "busy until 6").getOrThrow(),
        )
        // The server joins topic and strategy as "Opener about “topic”, strategy", which confirms
        // both arguments reached the request.
        assertEquals("Opener about “a hiking fan”, curious $voice", repository.generateStarters("a hiking fan", "curious").getOrThrow())
        assertEquals("“hey” made shorter $voice", repository.improveReply("hey", "Shorter").getOrThrow())
        // The server reports the image size as width×height, here 8×4. It suggests the request's
        // tone followed by "Friendly", with duplicates removed, so Funny then Friendly.
        val analysis = repository.analyzeScreenshot(jpegBase64(twoColours = true)).getOrThrow()
        assertEquals("Chat screenshot 8×4", analysis.detectedApp)
        assertEquals(listOf("Funny", "Friendly"), analysis.suggestedReplies.map { it.tone })
    }

    @Test
    fun backendErrorsBecomeFailures() = runBlocking {
        // An error field in a readable body.
        assertEquals("A topic is required.", repository.generateStarters(" ").exceptionOrNull()?.message)
        // An HTTP error status: the stand-in refuses image data that isn't Base64.
        val httpFailure = repository.analyzeScreenshot("not base64!").exceptionOrNull()
        // Base64 decoding throws IllegalArgumentException in the server, which answers 400, and
        // Retrofit surfaces that status as an HttpException.
        assertTrue(httpFailure is HttpException && httpFailure.code() == 400)
        // An answer with neither analysis nor error: a plain image holds no chat.
        assertEquals("Failed to analyze screenshot.", repository.analyzeScreenshot(jpegBase64(twoColours = false)).exceptionOrNull()?.message)
    }

    @Test
    fun storedSelectionsThatNoLongerExistFallBackToTheFirstChoice() = runBlocking {
        val custom = CustomTone(id = "c1", name = "Chill", emoji = "🧊", promptPrefix = "Relaxed")
        repository.addCustomTone(custom)
        repository.setSelectedTone(custom.toTone())
        // A custom tone is selectable only after addCustomTone, since the flow resolves the stored
        // selection against the known tones.
        assertEquals("Chill", repository.selectedToneFlow.first().name)
        repository.deleteCustomTone(custom)
        // Once the custom tone is deleted, its stored id matches nothing and the flow yields the
        // first default tone.
        assertEquals(Tone.DEFAULT_TONES.first(), repository.selectedToneFlow.first())

        // Writes the raw preference behind the repository's back, with a code that no supported
        // language has.
        app.dataStore.edit { it[stringPreferencesKey("selected_lang_code")] = "xx" }
        assertEquals(Language.SUPPORTED.first(), repository.selectedLanguageFlow.first())
    }

    /**
     * Builds an 8×4 RGB image, encodes it as JPEG and returns the bytes in Base64. With
     * twoColours, columns 4 to 7 are black and 0 to 3 white; otherwise every pixel is white.
     */
    private fun jpegBase64(twoColours: Boolean): String {
        val image = BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 8) for (y in 0 until 4) image.setRGB(x, y, if (twoColours && x >= 4) 0x000000 else 0xFFFFFF)
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        return Base64.getEncoder().encodeToString(bytes)
    }
}
