/*
 * Decoded reply payload: the reply text, plus an optional model name and error string.
 */
package app.selrora.android.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ConversationReplyResponse(
    val reply: String,
    val model: String? = null,
    val error: String? = null
)
