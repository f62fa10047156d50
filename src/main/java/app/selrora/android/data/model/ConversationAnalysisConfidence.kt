/*
 * Serializable confidence levels for a conversation analysis, including a conflicting case.
 */
package app.selrora.android.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class ConversationAnalysisConfidence {
    HIGH,
    MEDIUM,
    LOW,
    CONFLICTING,
}
