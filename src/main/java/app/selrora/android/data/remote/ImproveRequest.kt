/*
 * Serializable payload that pairs the current reply text with the requested change.
 */
package app.selrora.android.data.remote

import app.selrora.android.data.model.Language
import app.selrora.android.data.model.Tone
import kotlinx.serialization.Serializable

/**
 * Context, tone and language default to null, so callers can omit them.
 */
@Serializable
data class ImproveRequest(
    val currentReply: String,
    val requestedChange: String,
    val conversationContext: String? = null,
    val tone: Tone? = null,
    val language: Language? = null
)
