/*
 * Maps a saved conversation starter to one row of the Room table saved_starters.
 */
package app.selrora.android.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Leaving id at 0 lets Room assign the key, and createdAt is taken in epoch milliseconds when the
 * object is built.
 */
@Serializable
@Entity(tableName = "saved_starters")
data class SavedStarter(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val topic: String,
    val starter: String,
    val toneName: String,
    val createdAt: Long = System.currentTimeMillis()
)
