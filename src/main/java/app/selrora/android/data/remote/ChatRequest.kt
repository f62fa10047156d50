/*
 * Request body for the chat POST: a required message, with tone, language and context defaulting
 * to null.
 */
package app.selrora.android.data.remote

import app.selrora.android.data.model.Language
import app.selrora.android.data.model.Tone
import kotlinx.serialization.Serializable

@Serializable
data class ChatRequest(
    val message: String,
    val tone: Tone? = null,
    val language: Language? = null,
    val context: String? = null
)
