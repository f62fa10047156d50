/*
 * Serializable wrapper whose android config defaults to null when absent from input.
 */
package app.selrora.android.service

import kotlinx.serialization.Serializable

@Serializable
data class VersionResponse(
    val android: AndroidVersionConfig? = null,
)
