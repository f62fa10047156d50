/*
 * Turns pasted chat text into a NormalizedConversation with participants, ordered messages, an
 * identified current user, a reply target, a confidence level and a recommended action. parse
 * splits the text into lines and matches each against three header patterns. Matching lines start
 * message drafts, and later unmatched lines are appended to the newest draft. Speaker names are
 * reduced to participant ids, evidence flags are collected, and makeDecision picks the outcome
 * from the latest visible message. The other public methods rebuild an earlier result after a user
 * choice, adding a USER_CONFIRMED evidence flag; the class keeps no state between calls.
 */
package app.selrora.android.service

import app.selrora.android.data.model.ConversationAnalysisAction
import app.selrora.android.data.model.ConversationAnalysisConfidence
import app.selrora.android.data.model.ConversationAnalysisEvidence
import app.selrora.android.data.model.NormalizedConversation
import app.selrora.android.data.model.NormalizedConversationMessage
import app.selrora.android.data.model.NormalizedConversationParticipant
import kotlin.math.absoluteValue

class PastedConversationParser {
    fun parse(source: String): NormalizedConversation {
        // Windows line endings and lone carriage returns both become "\n", so the split below sees
        // one line per visual line.
        val normalizedSource = source.replace("\r\n", "\n").replace("\r", "\n")
        val lines = normalizedSource.split("\n")
        val drafts = mutableListOf<MessageDraft>()
        val unlabeled = mutableListOf<String>()
        var recognizedExportFormat = false
        var continuationLines = false

        for (line in lines) {
            val trimmed = line.trim()
            // Blank lines are skipped, so they never end a message, and a multi-paragraph message
            // loses its empty lines when joined.
            if (trimmed.isEmpty()) continue

            // A header line starts a new draft even when it directly follows another header, so
            // each labelled line is its own message.
            val parsed = parseHeader(trimmed)
            if (parsed != null) {
                recognizedExportFormat = recognizedExportFormat || parsed.isExportFormat
                // Text before the first recognised header stays in unlabeled as preamble once a
                // labelled line appears: it never becomes a message, but marks UNLABELED_CONTENT.
                drafts.add(MessageDraft(parsed.speakerName, parsed.message, parsed.timestampText))
            } else if (drafts.isNotEmpty()) {
                // A line that is not a header belongs to the message above it, e.g. "Dad: see you"
                // then "at six" gives one message "see you\nat six".
                drafts.last().append(trimmed)
                continuationLines = true
            } else {
                unlabeled.add(trimmed)
            }
        }

        // With no header at all, the whole text becomes one unattributed message and the outcome
        // is CANNOT_ORGANIZE.
        if (drafts.isEmpty()) return makeUnlabeledConversation(unlabeled)

        // These two flags are set whenever at least one header was found, even if every draft
        // later turns out empty.
        val evidence = mutableSetOf(
            ConversationAnalysisEvidence.EXPLICIT_SPEAKER_LABELS,
            ConversationAnalysisEvidence.LATEST_MESSAGE_IDENTIFIED,
        )
        if (recognizedExportFormat) evidence += ConversationAnalysisEvidence.RECOGNIZED_EXPORT_FORMAT
        if (continuationLines) evidence += ConversationAnalysisEvidence.CONTINUATION_LINES
        if (unlabeled.isNotEmpty()) evidence += ConversationAnalysisEvidence.UNLABELED_CONTENT

        // distinct keeps first-appearance order, so participants are listed in the order they
        // first spoke, and names with the same slug such as "Dad" and "DAD" merge into one
        // participant.
        val speakerKeys = drafts.map { canonicalSpeakerName(it.speakerName) }.distinct()
        // The current user is known here only when some label was an alias such as "Me", "myself"
        // or "You".
        val currentUserParticipantID = speakerKeys.takeIf { it.contains(CURRENT_USER_ID) }?.let {
            evidence += ConversationAnalysisEvidence.EXPLICIT_CURRENT_USER_LABEL
            CURRENT_USER_ID
        }
        evidence += if (speakerKeys.size > 1) {
            ConversationAnalysisEvidence.MULTIPLE_SPEAKERS
        } else {
            ConversationAnalysisEvidence.SINGLE_SPEAKER
        }

        val participants = speakerKeys.map { key ->
            val displayName = drafts.firstOrNull { canonicalSpeakerName(it.speakerName) == key }?.speakerName
            // Participants other than the current user get isCurrentUser null rather than false,
            // leaving their role open until the user confirms it.
            NormalizedConversationParticipant(
                id = key,
                displayName = if (key == CURRENT_USER_ID) "Me" else displayName ?: "Unknown",
                isCurrentUser = if (key == CURRENT_USER_ID) true else null,
            )
        }
        // sequence keeps the draft position, so dropped empty drafts leave gaps. For example,
        // drafts 0, 1 and 2 with draft 1 empty give indices 0 and 2.
        val visibleMessages = drafts.mapIndexedNotNull { index, draft ->
            val text = draft.text.trim().ifEmpty { return@mapIndexedNotNull null }
            // Message text is trimmed, and a draft whose header and continuation lines hold no
            // text is dropped here.
            val participantID = canonicalSpeakerName(draft.speakerName)
            NormalizedConversationMessage(
                sequence = index,
                participantID = participantID,
                speakerName = if (participantID == CURRENT_USER_ID) "Me" else draft.speakerName,
                text = text,
                timestampText = draft.timestampText,
            )
        }
        return makeDecision(
            participants = participants,
            visibleMessages = visibleMessages,
            currentUserParticipantID = currentUserParticipantID,
            evidence = evidence,
        )
    }

    fun assigningCurrentUser(
        participantID: String,
        conversation: NormalizedConversation,
    ): NormalizedConversation {
        // An id that matches no participant leaves the conversation untouched, without the
        // confirmation flag.
        if (conversation.participants.none { it.id == participantID }) return conversation
        // Every participant is rewritten, so only the chosen one ends up with isCurrentUser true
        // and all others get false instead of null.
        val participants = conversation.participants.map { participant ->
            participant.copy(
                displayName = if (participant.id == participantID) "Me" else participant.displayName,
                isCurrentUser = participant.id == participantID,
            )
        }
        val messages = conversation.messages.map { message ->
            if (message.participantID == participantID) {
                message.copy(speakerName = "Me")
            } else {
                message
            }
        }
        // Adding USER_CONFIRMED_IDENTITY makes calculateConfidence return HIGH for any non-empty
        // conversation, even with leftover preamble.
        return makeDecision(
            participants = participants,
            visibleMessages = messages,
            currentUserParticipantID = participantID,
            evidence = conversation.evidence + ConversationAnalysisEvidence.USER_CONFIRMED_IDENTITY,
        )
    }

    /**
     * Used for text with no speaker labels: every message is attributed to a single "Them"
     * participant, and a "Me" participant is added who has no messages.
     */
    fun treatingUnlabeledTextAsIncoming(conversation: NormalizedConversation): NormalizedConversation {
        if (conversation.messages.isEmpty()) return conversation
        val participants = listOf(
            NormalizedConversationParticipant(CURRENT_USER_ID, "Me", true),
            NormalizedConversationParticipant("other-person", "Them", false),
        )
        val messages = conversation.messages.map { message ->
            message.copy(participantID = "other-person", speakerName = "Them")
        }
        // Because the latest message is now always from "other-person", makeDecision yields
        // GENERATE_REPLY with HIGH confidence.
        return makeDecision(
            participants = participants,
            visibleMessages = messages,
            currentUserParticipantID = CURRENT_USER_ID,
            evidence = conversation.evidence + ConversationAnalysisEvidence.USER_CONFIRMED_UNLABELED_TRANSCRIPT,
        )
    }

    /**
     * Lets the user reply to an earlier message rather than the latest one.
     */
    fun selectingReplyTarget(
        messageID: String,
        conversation: NormalizedConversation,
    ): NormalizedConversation {
        val currentUserParticipantID = conversation.currentUserParticipantID ?: return conversation
        val targetMessage = conversation.messages.firstOrNull { it.id == messageID } ?: return conversation
        // The current user's own message can't be a reply target; such a request returns the
        // conversation unchanged.
        if (targetMessage.participantID == currentUserParticipantID) return conversation

        // makeDecision is bypassed so that the chosen message is kept instead of being replaced by
        // the latest one.
        return NormalizedConversation(
            participants = conversation.participants,
            messages = conversation.messages,
            currentUserParticipantID = currentUserParticipantID,
            replyTargetMessageID = targetMessage.id,
            confidence = ConversationAnalysisConfidence.HIGH,
            recommendedAction = ConversationAnalysisAction.GENERATE_REPLY,
            evidence = conversation.evidence + ConversationAnalysisEvidence.USER_CONFIRMED_REPLY_TARGET,
        )
    }

    /**
     * Checks cases in order: no messages gives CANNOT_ORGANIZE, no known current user gives
     * CONFIRM_CURRENT_USER, the current user writing last gives OFFER_FOLLOW_UP, and otherwise
     * GENERATE_REPLY targets the latest message.
     */
    private fun makeDecision(
        participants: List<NormalizedConversationParticipant>,
        visibleMessages: List<NormalizedConversationMessage>,
        currentUserParticipantID: String?,
        evidence: Set<ConversationAnalysisEvidence>,
    ): NormalizedConversation {
        val latest = visibleMessages.lastOrNull() ?: return NormalizedConversation(
            participants = participants,
            messages = visibleMessages,
            currentUserParticipantID = currentUserParticipantID,
            replyTargetMessageID = null,
            confidence = ConversationAnalysisConfidence.LOW,
            recommendedAction = ConversationAnalysisAction.CANNOT_ORGANIZE,
            evidence = evidence + ConversationAnalysisEvidence.UNLABELED_CONTENT,
        )

        if (currentUserParticipantID == null) {
            return NormalizedConversation(
                participants = participants,
                messages = visibleMessages,
                currentUserParticipantID = null,
                replyTargetMessageID = null,
                confidence = if (participants.size > 1) {
                    // Several speakers but no identified user, e.g. "Dad: hi" and "Mom: hey",
                    // gives MEDIUM; one unidentified speaker gives LOW.
                    ConversationAnalysisConfidence.MEDIUM
                } else {
                    ConversationAnalysisConfidence.LOW
                },
                recommendedAction = ConversationAnalysisAction.CONFIRM_CURRENT_USER,
                evidence = evidence,
            )
        }

        if (latest.participantID == currentUserParticipantID) {
            return NormalizedConversation(
                participants = participants,
                messages = visibleMessages,
                currentUserParticipantID = currentUserParticipantID,
                replyTargetMessageID = null,
                confidence = calculateConfidence(evidence),
                recommendedAction = ConversationAnalysisAction.OFFER_FOLLOW_UP,
                evidence = evidence + ConversationAnalysisEvidence.LATEST_MESSAGE_FROM_CURRENT_USER,
            )
        }

        return NormalizedConversation(
            participants = participants,
            messages = visibleMessages,
            currentUserParticipantID = currentUserParticipantID,
            replyTargetMessageID = latest.id,
            confidence = calculateConfidence(evidence),
            recommendedAction = ConversationAnalysisAction.GENERATE_REPLY,
            evidence = evidence,
        )
    }

    private fun makeUnlabeledConversation(lines: List<String>): NormalizedConversation {
        // Joining with "\n" keeps the original line breaks inside the single message; blank lines
        // were already removed by parse.
        val text = lines.joinToString("\n").trim()
        val messages = if (text.isEmpty()) emptyList() else listOf(
            NormalizedConversationMessage(
                sequence = 0,
                participantID = null,
                speakerName = null,
                text = text,
                timestampText = null,
            )
        )
        return NormalizedConversation(
            participants = emptyList(),
            messages = messages,
            currentUserParticipantID = null,
            replyTargetMessageID = null,
            confidence = ConversationAnalysisConfidence.LOW,
            recommendedAction = ConversationAnalysisAction.CANNOT_ORGANIZE,
            evidence = setOf(ConversationAnalysisEvidence.UNLABELED_CONTENT),
        )
    }

    /**
     * Never returns LOW. For example, "Me: hi" then "Dad: hey" has the current-user label and no
     * preamble and gives HIGH, while the same text after an unlabelled first line gives MEDIUM.
     */
    private fun calculateConfidence(
        evidence: Set<ConversationAnalysisEvidence>,
    ): ConversationAnalysisConfidence {
        val hasExplicitUser = ConversationAnalysisEvidence.EXPLICIT_CURRENT_USER_LABEL in evidence &&
            ConversationAnalysisEvidence.EXPLICIT_SPEAKER_LABELS in evidence
        val hasUnlabeled = ConversationAnalysisEvidence.UNLABELED_CONTENT in evidence
        val hasUserConfirmation = ConversationAnalysisEvidence.USER_CONFIRMED_IDENTITY in evidence ||
            ConversationAnalysisEvidence.USER_CONFIRMED_REPLY_TARGET in evidence ||
            ConversationAnalysisEvidence.USER_CONFIRMED_UNLABELED_TRANSCRIPT in evidence
        return if ((hasExplicitUser || hasUserConfirmation) && !hasUnlabeled) {
            ConversationAnalysisConfidence.HIGH
        } else if (hasUserConfirmation) {
            // Any user confirmation gives HIGH even when unlabelled content is present.
            ConversationAnalysisConfidence.HIGH
        } else {
            ConversationAnalysisConfidence.MEDIUM
        }
    }

    /**
     * Order matters: "[12:30] Dad: hi" also fits SIMPLE_SPEAKER_REGEX with speaker "[12", so the
     * export patterns must be tried first.
     */
    private fun parseHeader(line: String): ParsedHeader? {
        BRACKETED_EXPORT_REGEX.find(line)?.let { match ->
            return ParsedHeader(match.groupValues[1], match.groupValues[2], match.groupValues[3], true)
        }
        DASHED_EXPORT_REGEX.find(line)?.let { match ->
            return ParsedHeader(match.groupValues[1], match.groupValues[2], match.groupValues[3], true)
        }
        SIMPLE_SPEAKER_REGEX.find(line)?.let { match ->
            val speaker = match.groupValues[1].trim()
            // Rejects lines whose first word is a bare time, e.g. in "10:30 Dad: hi" the simple
            // pattern takes "10" as speaker, but "10:30" matches TIMESTAMP_ONLY_REGEX, so the line
            // becomes continuation text.
            if (speaker.isPlausibleSpeakerName() && !TIMESTAMP_ONLY_REGEX.matches(line.takeWhile { !it.isWhitespace() })) {
                // The simple format has no timestamp group, so timestampText is null and the line
                // does not count as export format.
                return ParsedHeader(null, speaker, match.groupValues[2], false)
            }
        }
        return null
    }

    private fun String.isPlausibleSpeakerName(): Boolean {
        val lowercased = lowercase()
        // A line starting with a web address gives a speaker such as "https", which is rejected
        // here.
        return isNotEmpty() &&
            length <= 60 &&
            !lowercased.startsWith("http") &&
            !contains('\n')
    }

    /**
     * Maps a label to a participant id, e.g. "Aunt May" becomes "aunt-may" and "YOU" becomes
     * CURRENT_USER_ID; letters outside ASCII are kept since isLetterOrDigit accepts them.
     */
    private fun canonicalSpeakerName(displayName: String): String {
        val trimmed = displayName.trim()
        if (trimmed.lowercase() in CURRENT_USER_ALIASES) return CURRENT_USER_ID
        // Slug of the name; falls back to a hash when nothing alphanumeric remains
        return trimmed
            .map { if (it.isLetterOrDigit()) it else '-' }
            .joinToString("")
            .replace(Regex("-+"), "-")
            .trim('-')
            .lowercase()
            .ifEmpty { "speaker-${trimmed.hashCode().absoluteValue}" }
    }

    /**
     * Mutable accumulator for one message while parse is still reading continuation lines.
     */
    private data class MessageDraft(
        val speakerName: String,
        var text: String,
        val timestampText: String?,
    ) {
        fun append(line: String) {
            // A header with an empty message, such as "Dad:", takes its first continuation line
            // without a leading newline.
            text = if (text.isEmpty()) line else "$text\n$line"
        }
    }

    private data class ParsedHeader(
        val timestampText: String?,
        val speakerName: String,
        val message: String,
        val isExportFormat: Boolean,
    )

    companion object {
        /**
         * Public so that callers can recognise the current user's participant id in the results.
         */
        const val CURRENT_USER_ID = "current-user"
        private val CURRENT_USER_ALIASES = setOf("me", "myself", "you")
        /**
         * Matches "[timestamp] Name: text": group 1 is the bracket content, group 2 the name of up
         * to 80 non-colon characters, group 3 the rest of the line.
         */
        private val BRACKETED_EXPORT_REGEX = Regex("""^\[([^\]]+)\]\s*([^:]{1,80}):\s*(.*)$""")
        /**
         * Matches a numeric date with "/", "." or "-" separators, up to 40 more characters, then a
         * hyphen, en dash or em dash surrounded by spaces, then "Name: text".
         */
        private val DASHED_EXPORT_REGEX = Regex(
            """^(\d{1,4}[/.\-]\d{1,2}[/.\-]\d{1,4}[^–—]{0,40}?)\s+[-–—]\s+([^:]{1,80}):\s*(.*)$"""
        )
        /**
         * The speaker part stops at the first colon, so a label containing a colon cannot be
         * matched here.
         */
        private val SIMPLE_SPEAKER_REGEX = Regex("""^([^:]{1,60}):\s*(.*)$""")
        /**
         * IGNORE_CASE lets both "am" and "PM" suffixes match, as in "9:05pm".
         */
        private val TIMESTAMP_ONLY_REGEX = Regex(
            """^\d{1,2}:\d{2}(?::\d{2})?\s*(?:AM|PM)?$""",
            RegexOption.IGNORE_CASE,
        )
    }
}
