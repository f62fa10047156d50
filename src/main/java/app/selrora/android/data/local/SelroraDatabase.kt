/*
 * Declares the Room database that holds the three entity tables and hands out one DAO per table.
 */
package app.selrora.android.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import app.selrora.android.data.model.CustomTone
import app.selrora.android.data.model.HistoryItem
import app.selrora.android.data.model.SavedStarter

/**
 * Changing any listed entity requires raising version and supplying a migration or fallback.
 */
@Database(
    entities = [SavedStarter::class, HistoryItem::class, CustomTone::class],
    version = 1,
    exportSchema = false
)
abstract class SelroraDatabase : RoomDatabase() {
    abstract fun savedStarterDao(): SavedStarterDao
    abstract fun historyItemDao(): HistoryItemDao
    abstract fun customToneDao(): CustomToneDao
}
