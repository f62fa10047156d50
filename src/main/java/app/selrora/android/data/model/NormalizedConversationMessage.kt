/*
 * Serializable conversation message with a sequence number, optional participant and speaker, and
 * optional timestamp text.
 */
package app.selrora.android.data.model

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class NormalizedConversationMessage(
    val id: String = UUID.randomUUID().toString(),
    val sequence: Int,
    val participantID: String?,
    val speakerName: String?,
    val text: String,
    val timestampText: String? = null,
)
