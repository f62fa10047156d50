package app.selrora.android.service

import app.selrora.android.data.model.ConversationGenerationMode
import app.selrora.android.data.model.NormalizedConversation

object ConversationReplyContextPolicy {

    /**
     * Returns true if [text] is an ETA question.
     *
     * Recognized forms: a bare "eta", or text containing "what's your eta",
     * "what is your eta" or "whats your eta".
     * Matching is case-insensitive and ignores punctuation around the phrase.
     */
    fun isETAQuestion(text: String): Boolean {
        // "What's your ETA?" normalizes to "what s your eta", which the first pattern matches.
        val normalized = normalizeText(text)

        // Bare "eta"
        if (normalized == "eta") return true

        val patterns = listOf(
            "what s your eta",
            "what is your eta",
            "whats your eta"
        )
        // Substring match, so the phrase may appear anywhere in a longer message.
        return patterns.any { normalized.contains(it) }
    }

    /**
     * Extracts a directly authoritative reply value from user-provided facts.
     *
     * Only applies when all are true:
     *  - [mode] is [ConversationGenerationMode.REPLY].
     *  - The reply target is an ETA question.
     *  - [userProvidedContext] is a non-blank string.
     *
     * Returns the trimmed value with any leading "eta is/:/- " prefix stripped,
     * or null when no direct reply should be used.
     */
    fun authoritativeReply(
        conversation: NormalizedConversation,
        mode: ConversationGenerationMode,
        userProvidedContext: String?
    ): String? {
        if (mode != ConversationGenerationMode.REPLY) return null

        val target = conversation.replyTargetMessage?.text ?: return null
        if (!isETAQuestion(target)) return null

        val context = userProvidedContext?.trim() ?: return null
        if (context.isEmpty()) return null

        // "my ETA is 10 min" becomes "10 min", and "ETA: 5pm" becomes "5pm". The \b keeps a word
        // that merely starts with "eta" or "is" from being stripped.
        val stripped = context.replace(
            Regex("""^\s*(?:my\s+)?eta\b\s*(?:is\b|:|-)?\s*""", RegexOption.IGNORE_CASE),
            ""
        ).trim()

        // Context consisting only of the prefix, such as "eta is", yields null.
        return stripped.takeIf { it.isNotEmpty() }
    }

    /**
     * Every non-letter/digit becomes a space and runs are collapsed. For example, " Hi,there! "
     * becomes "hi there".
     */
    private fun normalizeText(text: String): String {
        val sb = StringBuilder(text.lowercase())
        for (index in sb.indices) {
            if (!sb[index].isLetterOrDigit()) sb[index] = ' '
        }
        return sb.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
    }
}
