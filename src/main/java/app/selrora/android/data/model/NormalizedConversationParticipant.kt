/*
 * Serializable participant record holding an id, a display name and an isCurrentUser flag that
 * defaults to null.
 */
package app.selrora.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NormalizedConversationParticipant(
    val id: String,
    val displayName: String,
    val isCurrentUser: Boolean? = null,
)
