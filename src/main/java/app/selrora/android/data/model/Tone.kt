/*
 * Describes a reply tone: a display name and emoji, the instruction text in promptPrefix, a sample
 * line, an optional product identifier and a custom flag. The companion holds the fixed list of
 * built-in tones.
 */
package app.selrora.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Tone(
    val name: String,
    val emoji: String,
    val promptPrefix: String,
    val sample: String = "",
    val productID: String? = null,
    val isCustom: Boolean = false
) {
    /**
     * The id is computed from name on each read and has no backing field, so serialization leaves
     * it out, and two tones with equal names get equal ids; for example, the first default tone
     * has id "Friendly".
     */
    val id: String get() = name

    companion object {
        /**
         * Friendly is the only entry whose productID is null, while the other five carry a
         * tonepack_ identifier, and no entry sets isCustom.
         */
        val DEFAULT_TONES = listOf(
            Tone(
                name = "Friendly",
                emoji = "😊",
                promptPrefix = "Respond in a warm, empathetic, and approachable texting style",
                sample = "Hey there! It's great to hear from you ☀️"
            ),
            Tone(
                name = "Flirty",
                emoji = "😘",
                promptPrefix = "Be charming and confident with subtle, low-pressure playful tension",
                sample = "Well hello there, cutie 😉",
                productID = "tonepack_flirty"
            ),
            Tone(
                name = "Savage",
                emoji = "😈",
                promptPrefix = "Use dry wit, sharp clever banter, and humorous sarcasm without being abrasive or mean",
                sample = "Did I ask for your opinion?",
                productID = "tonepack_savage"
            ),
            Tone(
                name = "Funny",
                emoji = "😂",
                promptPrefix = "Respond with quick wit, conversational humor, and light playful banter",
                sample = "That's hilarious! 😂",
                productID = "tonepack_funny"
            ),
            Tone(
                name = "Formal",
                emoji = "💼",
                promptPrefix = "Be polite, articulate, and professional while remaining human and concise",
                sample = "Thank you for the update. I will follow up with you shortly.",
                productID = "tonepack_formal"
            ),
            Tone(
                name = "Demon",
                emoji = "🔥",
                promptPrefix = "Bold, unapologetic, sharp, high-confidence banter",
                sample = "You know you can't resist.",
                productID = "tonepack_demon"
            )
        )
    }
}
