/*
 * Carries status, service and default model strings, decoded with kotlinx.serialization.
 */
package app.selrora.android.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse(
    val status: String,
    val service: String,
    val defaultModel: String
)
