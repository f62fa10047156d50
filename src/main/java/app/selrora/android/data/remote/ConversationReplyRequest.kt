/*
 * Serializable request body asking for a conversation reply: the message history plus optional
 * target, mode, tone, language and user facts.
 */
package app.selrora.android.data.remote

import app.selrora.android.data.model.ConversationMessage
import app.selrora.android.data.model.Language
import app.selrora.android.data.model.Tone
import kotlinx.serialization.Serializable

/**
 * Every field except messages has a default, so callers can pass only the history.
 */
@Serializable
data class ConversationReplyRequest(
    val messages: List<ConversationMessage>,
    val replyTarget: String? = null,
    val mode: String = "reply",
    val tone: Tone? = null,
    val language: Language? = null,
    val userFacts: String? = null
)
