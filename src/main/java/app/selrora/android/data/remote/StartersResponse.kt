/*
 * Serializable reply holding a starter string; model and error are optional and take null when
 * missing from the decoded data.
 */
package app.selrora.android.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StartersResponse(
    val starter: String,
    val model: String? = null,
    val error: String? = null,
)
