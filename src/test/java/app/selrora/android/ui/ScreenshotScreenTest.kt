package app.selrora.android.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import app.selrora.android.testing.mainActivityRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.selrora.android.testing.AppTest
import app.selrora.android.testing.openFromHome
import app.selrora.android.testing.waitForText
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScreenshotScreenTest : AppTest() {
    @get:Rule
    val compose = mainActivityRule()

    /** Taps Choose Screenshot and hands back [bytes] as the picked content, as the system picker would. */
    private fun pick(bytes: ByteArray) {
        compose.onNodeWithText("Choose Screenshot").performClick()
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The byte count in the path gives each pick its own URI whenever the sizes differ.
        val uri = Uri.parse("content://media/picked/${bytes.size}")
        // The shadow content resolver serves these bytes when the screen opens the URI.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun png(width: Int, height: Int, twoColours: Boolean): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        // With twoColours the left half turns black, e.g. columns 0 to 19 of a 40-wide image;
        // otherwise the image stays plain white.
        if (twoColours) for (x in 0 until width / 2) for (y in 0 until height) bitmap.setPixel(x, y, Color.BLACK)
        // PNG is lossless, so the quality argument has no effect.
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    @Test
    fun aPickedScreenshotShowsTheRepliesTheBackendReadFromIt() {
        compose.openFromHome("Upload a Screenshot")
        pick(png(40, 30, twoColours = true))
        compose.waitForText("Detected app: Chat screenshot 40×30", substring = false)
        compose.onNodeWithText("Friendly reply to the 40×30 screenshot", substring = true).assertExists()
    }

    @Test
    fun somethingThatIsNotAnImageOrABackendFailureShowsTheError() {
        compose.openFromHome("Upload a Screenshot")
        // Bytes that don't decode as an image give the not-an-image error before any analysis.
        pick("just some text".toByteArray())
        compose.waitForText("That file isn't an image. Choose a screenshot.", substring = false)
        // A plain image holds no chat, so the backend answers without an analysis.
        pick(png(40, 30, twoColours = false))
        compose.waitForText("Failed to analyze screenshot.", substring = false)
    }
}
