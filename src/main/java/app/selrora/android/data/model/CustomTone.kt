package app.selrora.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CustomTone(
    val id: String,
    val name: String,
    val emoji: String,
    val promptPrefix: String,
    val description: String = ""
) {
    /**
     * The id is not carried over; the resulting Tone is marked as custom.
     */
    fun toTone() = Tone(
        name,
        emoji,
        promptPrefix,
        description,
        isCustom = true
    )
}
