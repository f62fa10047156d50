/*
 * Room DAO for saved_starters that streams rows newest first and inserts or deletes one starter at
 * a time.
 */
package app.selrora.android.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.selrora.android.data.model.SavedStarter
import kotlinx.coroutines.flow.Flow

@Dao
interface SavedStarterDao {
    @Query("SELECT * FROM saved_starters ORDER BY createdAt DESC")
    fun getAllSavedStarters(): Flow<List<SavedStarter>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStarter(starter: SavedStarter)

    /**
     * Room matches the row to delete by the entity's primary key.
     */
    @Delete
    suspend fun deleteStarter(starter: SavedStarter)
}
