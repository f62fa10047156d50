/*
 * Room DAO for history_items that exposes newest-first reads as a Flow, plus insert, single delete
 * and clear-all.
 */
package app.selrora.android.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.selrora.android.data.model.HistoryItem
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryItemDao {
    @Query("SELECT * FROM history_items ORDER BY createdAt DESC")
    fun getAllHistory(): Flow<List<HistoryItem>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(item: HistoryItem)

    @Delete
    suspend fun deleteHistory(item: HistoryItem)

    /**
     * Removes every row in one statement, so collectors of getAllHistory then receive an empty
     * list.
     */
    @Query("DELETE FROM history_items")
    suspend fun clearHistory()
}
