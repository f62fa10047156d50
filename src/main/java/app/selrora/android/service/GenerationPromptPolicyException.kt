/*
 * Errors thrown by generation before a prompt is built; each message tells the user what to choose
 * first.
 */
package app.selrora.android.service

sealed class GenerationPromptPolicyException(message: String) : Exception(message) {
    class MissingCurrentUser : GenerationPromptPolicyException(
        "Confirm which messages are yours before creating a reply."
    )

    class MissingReplyTarget : GenerationPromptPolicyException(
        "Choose the message you want to answer before creating a reply."
    )
}
