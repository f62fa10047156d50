/*
 * Serializable set of next steps that an analysis of a conversation can call for.
 */
package app.selrora.android.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class ConversationAnalysisAction {
    GENERATE_REPLY,
    CONFIRM_CURRENT_USER,
    CHOOSE_REPLY_TARGET,
    OFFER_FOLLOW_UP,
    SELECT_CONVERSATION,
    CANNOT_ORGANIZE,
}
