package app.selrora.android.data.model

import kotlinx.serialization.Serializable

/**
 * When createdAt is absent, construction or decoding stamps the current time.
 */
@Serializable
data class SavedStarter(
    val id: Long = 0,
    val topic: String,
    val starter: String,
    val toneName: String,
    val createdAt: Long = System.currentTimeMillis()
)
