/*
 * Serializable reply whose fields all default to null, so any of them may be missing when decoded.
 */
package app.selrora.android.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ScreenshotResponse(
    val analysis: ScreenshotAnalysisData? = null,
    val model: String? = null,
    val error: String? = null,
)
