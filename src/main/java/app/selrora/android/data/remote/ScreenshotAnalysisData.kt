/*
 * Serializable screenshot analysis result whose fields all have defaults: null app and target,
 * empty reply list.
 */
package app.selrora.android.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ScreenshotAnalysisData(
    val detectedApp: String? = null,
    val replyTargetMessage: String? = null,
    val suggestedReplies: List<SuggestedReply> = emptyList(),
)
