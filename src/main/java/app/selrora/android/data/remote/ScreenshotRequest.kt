/*
 * Serializable payload of a base64 image, its MIME type (JPEG by default) and an optional tone.
 */
package app.selrora.android.data.remote

import app.selrora.android.data.model.Tone
import kotlinx.serialization.Serializable

@Serializable
data class ScreenshotRequest(
    val imageBase64: String,
    val mimeType: String = "image/jpeg",
    val tone: Tone? = null,
)
