package app.selrora.android.data.model

import kotlinx.serialization.Serializable

/**
 * A reply language. The code is what is stored as the user's choice and what the backend reads;
 * the first supported language is the default.
 */
@Serializable
data class Language(
    val code: String,
    val name: String,
) {
    companion object {
        val SUPPORTED = listOf(
            Language("en", "English"),
            Language("es", "Spanish"),
            Language("fr", "French"),
            Language("de", "German"),
            Language("pt", "Portuguese"),
            Language("it", "Italian"),
        )
    }
}
