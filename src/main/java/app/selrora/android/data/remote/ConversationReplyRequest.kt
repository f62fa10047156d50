package app.selrora.android.data.remote

import kotlinx.serialization.Serializable

/**
 * Only messages is required; every other field has a default, and mode is "reply" unless set.
 */
@Serializable
data class ConversationReplyRequest(
    val messages: List<app.selrora.android.data.model.ConversationMessage>,
    val replyTarget: String? = null,
    val mode: String = "reply",
    val tone: app.selrora.android.data.model.Tone? = null,
    val language: app.selrora.android.data.model.Language? = null,
    val userFacts: String? = null
)
