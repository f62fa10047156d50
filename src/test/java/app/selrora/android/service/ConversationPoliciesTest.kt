/*
 * Unit tests on the plain JVM for the pasted-chat parser and the two prompt policies that consume
 * its output. The parser turns raw text into a NormalizedConversation carrying messages,
 * participants, evidence, confidence and a recommended action. Its assigningCurrentUser,
 * selectingReplyTarget and treatingUnlabeledTextAsIncoming return an updated conversation, or the
 * same instance when the change does not apply. ConversationReplyContextPolicy and
 * ConversationGenerationPromptPolicy read those conversations. The prompt tests cut tagged blocks
 * out of the generated text and compare them.
 */
package app.selrora.android.service

import app.selrora.android.data.model.ConversationAnalysisAction as Action
import app.selrora.android.data.model.ConversationAnalysisConfidence as Confidence
import app.selrora.android.data.model.ConversationAnalysisEvidence as Evidence
import app.selrora.android.data.model.ConversationGenerationMode as Mode
import app.selrora.android.data.model.NormalizedConversation
import app.selrora.android.data.model.NormalizedConversationParticipant as Participant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ConversationPoliciesTest {
    private val parser = PastedConversationParser()
    /**
     * The fixed participant id the parser gives to whoever is labelled as the current user.
     */
    private val me = PastedConversationParser.CURRENT_USER_ID

    /**
     * Tone, style and language arguments are fixed, so only conversation, mode and facts vary
     * between tests.
     */
    private fun generate(c: NormalizedConversation, mode: Mode = Mode.REPLY, facts: String? = null) =
        ConversationGenerationPromptPolicy.generation(c, mode, "Warm", "friendly", "English", "en", facts).prompt

    /**
     * Returns the text between "<TAG>\n" and "\n</TAG>"; for example "<X>\na\nb\n</X>" gives
     * "a\nb". If the tag is absent, substringAfter returns the whole prompt, so an equality check
     * fails rather than passing by accident.
     */
    private fun block(prompt: String, tag: String) =
        prompt.substringAfter("<$tag>\n").substringBefore("\n</$tag>")

    /**
     * The reply and requested change are fixed; the conversation may be null, and the fallback is
     * raw text used when no conversation applies.
     */
    private fun improve(c: NormalizedConversation?, fallback: String) =
        ConversationGenerationPromptPolicy.improvement(
            "see you", "shorter", c, fallback, "Warm", "friendly", "English", "en"
        ).prompt

    @Test
    fun parseReadsExportFormatsDropsPreambleAndJoinsContinuations() {
        // The first line has no speaker and precedes every message, so it is dropped but still
        // counted as UNLABELED_CONTENT. "are you there" has no label and joins the message before
        // it. The timestamp keeps the full "date, time" form of the second format.
        val c = parser.parse("Exported chat\n[10:15] Ana: hi\nare you there\n12/03/2024, 10:15 - Me: hello")
        assertEquals(listOf("hi\nare you there", "hello"), c.messages.map { it.text })
        assertEquals(listOf("10:15", "12/03/2024, 10:15"), c.messages.map { it.timestampText })
        assertTrue(c.evidence.containsAll(setOf(Evidence.RECOGNIZED_EXPORT_FORMAT, Evidence.CONTINUATION_LINES)))
        assertTrue(Evidence.UNLABELED_CONTENT in c.evidence)
        // A continuation line that starts with a clock time is no "10" speaker.
        val clock = parser.parse("Ana: on my way\n10:45 still on the bus")
        assertEquals(listOf("on my way\n10:45 still on the bus"), clock.messages.map { it.text })
    }

    @Test
    fun parseMapsCurrentUserAliasesInAnyCaseAndSlugsOtherSpeakers() {
        val c = parser.parse("Me: a\nMYSELF: b\nyou: c\nAna Lopez: d")
        // "Me", "MYSELF" and "you" map to the current user's id in any case; other names are
        // slugged, "Ana Lopez" becoming "ana-lopez".
        assertEquals(listOf(me, me, me, "ana-lopez"), c.messages.map { it.participantID })
        assertEquals(listOf("Me", "Me", "Me", "Ana Lopez"), c.messages.map { it.speakerName })
        // Participants appear once each, in order of first appearance, so three current-user
        // messages yield a single entry.
        assertEquals(listOf(Participant(me, "Me", true), Participant("ana-lopez", "Ana Lopez")), c.participants)
        assertEquals(me, c.currentUserParticipantID)
        assertTrue(c.evidence.containsAll(setOf(Evidence.EXPLICIT_CURRENT_USER_LABEL, Evidence.MULTIPLE_SPEAKERS)))
        assertFalse(Evidence.RECOGNIZED_EXPORT_FORMAT in c.evidence || Evidence.CONTINUATION_LINES in c.evidence)
    }

    @Test
    fun parseChoosesConfidenceAndRecommendedAction() {
        // A known current user plus a latest message from someone else gives HIGH confidence, and
        // that latest message becomes the reply target itself.
        val reply = parser.parse("Me: hey\nAna: yo")
        assertEquals(Confidence.HIGH to Action.GENERATE_REPLY, reply.confidence to reply.recommendedAction)
        assertEquals("yo", reply.replyTargetMessage?.text)
        assertSame(reply.latestMessage, reply.replyTargetMessage)

        // Two speakers with no current-user label give MEDIUM, one speaker gives LOW; both ask the
        // person to confirm who they are.
        val two = parser.parse("Ana: hi\nBob: yo")
        assertEquals(Confidence.MEDIUM to Action.CONFIRM_CURRENT_USER, two.confidence to two.recommendedAction)
        assertNull(two.replyTargetMessageID)
        val one = parser.parse("Ana: hi")
        assertEquals(Confidence.LOW to Action.CONFIRM_CURRENT_USER, one.confidence to one.recommendedAction)

        // When the current user wrote last, there is nothing to answer, so a follow-up is offered
        // and no target is set.
        val followUp = parser.parse("Ana: hi\nMe: bye")
        assertEquals(Action.OFFER_FOLLOW_UP, followUp.recommendedAction)
        assertNull(followUp.replyTargetMessageID)
        assertTrue(Evidence.LATEST_MESSAGE_FROM_CURRENT_USER in followUp.evidence)

        // Without any speaker label, all lines join into one message and the parser cannot
        // organize them.
        val unlabeled = parser.parse("just some words\nmore words")
        assertEquals(Confidence.LOW to Action.CANNOT_ORGANIZE, unlabeled.confidence to unlabeled.recommendedAction)
        assertEquals(listOf("just some words\nmore words"), unlabeled.messages.map { it.text })
    }

    @Test
    fun treatingUnlabeledTextAsIncomingMakesItAReplyTarget() {
        // Unlabeled text is reassigned to "other-person", which lets it become the reply target
        // with the current user set.
        val c = parser.treatingUnlabeledTextAsIncoming(parser.parse("are you coming tonight"))
        assertEquals(Confidence.HIGH to Action.GENERATE_REPLY, c.confidence to c.recommendedAction)
        assertEquals(me, c.currentUserParticipantID)
        assertEquals("other-person", c.replyTargetMessage?.participantID)
        assertEquals("are you coming tonight", c.replyTargetMessage?.text)
        val empty = parser.parse("   ")
        // Blank input yields no message to reassign, so the same instance comes back.
        assertSame(empty, parser.treatingUnlabeledTextAsIncoming(empty))
    }

    @Test
    fun assigningCurrentUserMarksKnownParticipantAndIgnoresUnknownId() {
        val source = parser.parse("Ana: hi\nBob: yo")
        // The chosen participant is renamed "Me" in both participants and messages. Bob's latest
        // message then becomes the target.
        val c = parser.assigningCurrentUser("ana", source)
        assertEquals("ana", c.currentUserParticipantID)
        assertEquals(listOf(Participant("ana", "Me", true), Participant("bob", "Bob", false)), c.participants)
        assertEquals(listOf("Me", "Bob"), c.messages.map { it.speakerName })
        assertEquals(Confidence.HIGH to Action.GENERATE_REPLY, c.confidence to c.recommendedAction)
        assertEquals("yo", c.replyTargetMessage?.text)
        // An id that matches no participant leaves the conversation untouched, returning the same
        // instance.
        assertSame(source, parser.assigningCurrentUser("zed", source))
    }

    @Test
    fun selectingReplyTargetRefusesOwnMessageButAcceptsIncomingOne() {
        val source = parser.parse("Ana: first question\nMe: answer")
        // messages[1] was written by the current user, so selecting it is refused and the source
        // returns unchanged.
        assertSame(source, parser.selectingReplyTarget(source.messages[1].id, source))
        val c = parser.selectingReplyTarget(source.messages[0].id, source)
        assertEquals("first question", c.replyTargetMessage?.text)
        assertEquals(Confidence.HIGH to Action.GENERATE_REPLY, c.confidence to c.recommendedAction)
        assertTrue(Evidence.USER_CONFIRMED_REPLY_TARGET in c.evidence)
    }

    @Test
    fun isETAQuestionMatchesEtaPhrasesButNotWordsContainingEta() {
        // "eta" must stand as a whole word in any case; "beta" and "etage" only contain it.
        listOf("What's your ETA?", "eta", "whats your eta bro").forEach {
            assertTrue(it, ConversationReplyContextPolicy.isETAQuestion(it))
        }
        listOf("beta", "etage").forEach { assertFalse(it, ConversationReplyContextPolicy.isETAQuestion(it)) }
    }

    @Test
    fun authoritativeReplyStripsEtaPrefixFromFacts() {
        val c = parser.parse("Me: leaving now\nAna: What's your ETA?")
        fun reply(facts: String) = ConversationReplyContextPolicy.authoritativeReply(c, Mode.REPLY, facts)
        // Facts are trimmed and a leading "my ETA is" or "ETA:" is removed. "eta is" leaves
        // nothing, giving null. In "ETA isn't known yet" only "ETA" goes, since "is" is part of
        // "isn't".
        assertEquals("10 min", reply("  my ETA is 10 min "))
        assertEquals("5pm", reply("ETA: 5pm"))
        assertNull(reply("eta is"))
        assertEquals("isn't known yet", reply("ETA isn't known yet"))
    }

    @Test
    fun authoritativeReplyIsNullOutsideEtaReplies() {
        val eta = parser.parse("Me: leaving now\nAna: What's your ETA?")
        // A follow-up mode, blank facts or a target that is not an ETA question each give null.
        assertNull(ConversationReplyContextPolicy.authoritativeReply(eta, Mode.FOLLOW_UP, "10 min"))
        assertNull(ConversationReplyContextPolicy.authoritativeReply(eta, Mode.REPLY, "   "))
        val other = parser.parse("Me: leaving now\nAna: how was work?")
        assertNull(ConversationReplyContextPolicy.authoritativeReply(other, Mode.REPLY, "10 min"))
    }

    @Test
    fun generationRequiresCurrentUserAndReplyTarget() {
        // Generation throws MissingCurrentUser with no current user. In reply mode, a chat whose
        // latest message is the user's has no target and throws MissingReplyTarget.
        assertThrows(GenerationPromptPolicyException.MissingCurrentUser::class.java) {
            generate(parser.parse("Ana: hi\nBob: yo"))
        }
        assertThrows(GenerationPromptPolicyException.MissingReplyTarget::class.java) {
            generate(parser.parse("Ana: hi\nMe: bye"))
        }
    }

    /**
     * Nine current-user messages ("ok", "!!!", sample 1 to 7), then two from Ana, then one more
     * user message after Ana's question.
     */
    private val styleChat = parser.parse(
        (listOf("Me: ok", "Me: !!!") + (1..7).map { "Me: sample $it" } +
            listOf("Ana: lol yes", "Ana: Are we still on?", "Me: sent after target")).joinToString("\n")
    )

    @Test
    fun generationReplyCutsTranscriptAtTargetAndPicksStyleSamples() {
        val target = styleChat.messages.first { it.text == "Are we still on?" }
        // Facts of only spaces count as none and print as "None".
        val prompt = generate(parser.selectingReplyTarget(target.id, styleChat), facts = "  ")
        assertTrue(prompt.contains("TARGET MESSAGE: Are we still on?\n"))
        val transcript = block(prompt, "CONVERSATION")
        // The transcript runs from the first message to the target, with the user labelled
        // "CURRENT USER".
        assertTrue(transcript.startsWith("CURRENT USER: ok\nCURRENT USER: !!!\nCURRENT USER: sample 1\n"))
        assertTrue(transcript.endsWith("Ana: lol yes\nAna: Are we still on?"))
        assertFalse(prompt.contains("sent after target"))
        // Of the nine user messages before the target, only sample 2 to sample 7 appear as style
        // samples; "ok", "!!!" and "sample 1" do not.
        assertEquals((2..7).joinToString("\n") { "- sample $it" }, block(prompt, "USER STYLE SAMPLES"))
        assertEquals("None", block(prompt, "USER-PROVIDED FACTS"))
    }

    @Test
    fun generationFollowUpQuotesLatestUserMessage() {
        // Without a selected target, follow-up mode quotes the user's latest message and the
        // transcript runs to the end; facts are trimmed.
        val prompt = generate(styleChat, Mode.FOLLOW_UP, " home at 6 ")
        assertTrue(prompt.contains("\nLATEST USER MESSAGE: sent after target\n"))
        assertFalse(prompt.contains("TARGET MESSAGE"))
        assertTrue(block(prompt, "CONVERSATION").endsWith("CURRENT USER: sent after target"))
        assertEquals("home at 6", block(prompt, "USER-PROVIDED FACTS"))
    }

    @Test
    fun improvementUsesNormalizedConversationTargetAndTranscript() {
        // A parsed conversation with a current user overrides the fallback text. Its latest
        // incoming message is the target, and the user's own line is the only style sample.
        val prompt = improve(parser.parse("Me: hey there\nAna: dinner at 8?"), "raw fallback")
        assertTrue(prompt.contains("TARGET MESSAGE: dinner at 8?\n"))
        assertEquals("CURRENT USER: hey there\nAna: dinner at 8?", block(prompt, "CONVERSATION"))
        assertEquals("- hey there", block(prompt, "USER STYLE SAMPLES"))
        assertFalse(prompt.contains("raw fallback"))
    }

    @Test
    fun improvementFallsBackToRawTextWithoutCurrentUser() {
        // With no conversation, the fallback text is the transcript, the target reads "No explicit
        // target" and there are no samples.
        val none = improve(null, "Ana: dinner?")
        assertTrue(none.contains("TARGET MESSAGE: No explicit target\n"))
        assertEquals("Ana: dinner?", block(none, "CONVERSATION"))
        assertEquals("None", block(none, "USER STYLE SAMPLES"))
        // A conversation without a current user is handled like none. With a blank fallback, the
        // transcript prints "None".
        val noUser = improve(parser.parse("Ana: hi\nBob: yo"), "  ")
        assertTrue(noUser.contains("TARGET MESSAGE: No explicit target\n"))
        assertEquals("None", block(noUser, "CONVERSATION"))
    }
}
