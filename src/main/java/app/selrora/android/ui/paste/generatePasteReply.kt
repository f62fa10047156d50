package app.selrora.android.ui.paste

import app.selrora.android.SelroraApp
import app.selrora.android.data.model.ConversationAnalysisAction
import app.selrora.android.data.model.ConversationGenerationMode
import app.selrora.android.data.model.ConversationMessage
import app.selrora.android.data.model.Tone
import app.selrora.android.service.ConversationReplyContextPolicy
import app.selrora.android.service.GenerationPromptPolicyException
import app.selrora.android.service.PastedConversationParser

/**
 * Reads the pasted chat and returns the reply to show, written in [tone]. An ETA question that
 * the user's facts already answer gets that answer without a backend call. Throws with a message
 * meant for the error banner.
 */
internal suspend fun generatePasteReply(pastedText: String, userFacts: String, tone: Tone): String {
    val parser = PastedConversationParser()
    val parsed = parser.parse(pastedText)
    // Text without any speaker label is taken as the other person's message.
    val conversation = if (parsed.participants.isEmpty()) parser.treatingUnlabeledTextAsIncoming(parsed) else parsed
    val currentUserID = conversation.currentUserParticipantID
        ?: throw GenerationPromptPolicyException.MissingCurrentUser()
    // When the user spoke last there is nothing to answer, so a follow-up to their own message is
    // written instead.
    val mode = if (conversation.recommendedAction == ConversationAnalysisAction.OFFER_FOLLOW_UP) {
        ConversationGenerationMode.FOLLOW_UP
    } else {
        ConversationGenerationMode.REPLY
    }
    val facts = userFacts.trim().ifEmpty { null }
    ConversationReplyContextPolicy.authoritativeReply(conversation, mode, facts)?.let { return it }

    val target = when (mode) {
        ConversationGenerationMode.FOLLOW_UP -> conversation.latestMessage
        ConversationGenerationMode.REPLY -> conversation.replyTargetMessage
    } ?: throw GenerationPromptPolicyException.MissingReplyTarget()
    val messages = conversation.messages.map {
        ConversationMessage(it.sequence, it.speakerName ?: "Them", it.text, it.participantID == currentUserID)
    }
    return SelroraApp.instance.repository
        .generateConversationReply(messages, target.text, mode.name.lowercase(), facts, tone)
        .getOrThrow()
}
