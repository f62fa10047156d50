/*
 * Serializable reply payload; model and error fall back to null when absent.
 */
package app.selrora.android.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ImproveResponse(
    val reply: String,
    val model: String? = null,
    val error: String? = null
)
