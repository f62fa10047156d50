/*
 * Pairs the fixed model instructions with the per-request prompt text.
 */
package app.selrora.android.service

data class GenerationPrompt(
    val instructions: String,
    val prompt: String
)
