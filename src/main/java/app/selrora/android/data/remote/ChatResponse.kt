/*
 * Decoded chat reply; model and error default to null when absent.
 */
package app.selrora.android.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatResponse(
    val reply: String,
    val model: String? = null,
    val error: String? = null
)
