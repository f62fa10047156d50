/*
 * Holds one serializable reply suggestion: a tone label with its reply text.
 */
package app.selrora.android.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SuggestedReply(
    val tone: String,
    val reply: String
)
