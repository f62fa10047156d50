/*
 * One serializable conversation message, ordered by sequence, marking whether the current user
 * sent it.
 */
package app.selrora.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ConversationMessage(
    val sequence: Int,
    val speaker: String,
    val text: String,
    val isCurrentUser: Boolean,
)
