/*
 * Holds an analysed conversation as a serializable value whose getters look up the records it
 * refers to on every access.
 */
package app.selrora.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NormalizedConversation(
    val participants: List<NormalizedConversationParticipant>,
    val messages: List<NormalizedConversationMessage>,
    val currentUserParticipantID: String?,
    val replyTargetMessageID: String?,
    val confidence: ConversationAnalysisConfidence,
    val recommendedAction: ConversationAnalysisAction,
    val evidence: Set<ConversationAnalysisEvidence>,
) {
    /**
     * First participant matching the ID; null if the ID is unset or unmatched.
     */
    val currentUser: NormalizedConversationParticipant?
        get() = currentUserParticipantID?.let { id -> participants.firstOrNull { it.id == id } }

    /**
     * Highest sequence wins, not list position; null when messages is empty.
     */
    val latestMessage: NormalizedConversationMessage?
        get() = messages.maxByOrNull { it.sequence }

    val replyTargetMessage: NormalizedConversationMessage?
        get() = replyTargetMessageID?.let { id -> messages.firstOrNull { it.id == id } }
}
