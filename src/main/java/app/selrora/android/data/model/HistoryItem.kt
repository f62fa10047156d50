/*
 * Stores one generated reply with its conversation preview and tone name as a serializable Room
 * row in history_items.
 */
package app.selrora.android.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Leaving id at 0 lets Room assign the key on insert.
 */
@Serializable
@Entity(tableName = "history_items")
data class HistoryItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val title: String,
    val previewText: String,    // 对话预览
    val generatedReply: String, // AI生成的回复
    val toneName: String,       // 使用的语气
    val createdAt: Long = System.currentTimeMillis()
)
