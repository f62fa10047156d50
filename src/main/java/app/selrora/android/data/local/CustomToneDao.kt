/*
 * Room DAO for the custom_tones table: the read streams tones oldest first, and both writes are
 * suspend calls.
 */
package app.selrora.android.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.selrora.android.data.model.CustomTone
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomToneDao {
    /**
     * The Flow emits the whole list again whenever the table changes.
     */
    @Query("SELECT * FROM custom_tones ORDER BY createdAt ASC")
    fun getAllCustomTones(): Flow<List<CustomTone>>

    /**
     * On a key conflict, the existing row is replaced instead of the insert failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCustomTone(tone: CustomTone)

    @Delete
    suspend fun deleteCustomTone(tone: CustomTone)
}
