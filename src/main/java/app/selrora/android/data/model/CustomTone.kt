/*
 * Stores a user-defined tone as a serializable Room row in custom_tones, and converts it into a
 * Tone on demand.
 */
package app.selrora.android.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Serializable
@Entity(tableName = "custom_tones")
data class CustomTone(
    @PrimaryKey val id: String,
    val name: String,
    val emoji: String,
    val promptPrefix: String,
    val description: String = "",
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Drops id and createdAt, passes the other fields by position and sets isCustom.
     */
    fun toTone() = Tone(
        name,
        emoji,
        promptPrefix,
        description,
        isCustom = true
    )
}
