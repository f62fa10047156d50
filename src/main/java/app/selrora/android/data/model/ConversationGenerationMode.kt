/*
 * Serializable choice between producing a reply and producing a follow-up.
 */
package app.selrora.android.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class ConversationGenerationMode {
    REPLY,
    FOLLOW_UP,
}
