/*
 * Serializable request carrying a required topic; strategy falls back to "natural", and tone and
 * language to null, when the caller omits them.
 */
package app.selrora.android.data.remote

import app.selrora.android.data.model.Language
import app.selrora.android.data.model.Tone
import kotlinx.serialization.Serializable

@Serializable
data class StartersRequest(
    val topic: String,
    val strategy: String = "natural",
    val tone: Tone? = null,
    val language: Language? = null,
)
