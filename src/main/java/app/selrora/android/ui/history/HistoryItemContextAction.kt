package app.selrora.android.ui.history

import android.content.Context
import app.selrora.android.data.model.HistoryItem
import app.selrora.android.ui.starters.copyToClipboard

/**
 * Copies the item's generated reply, so it can be pasted into the chat again.
 */
internal class HistoryItemContextAction(
    private val item: HistoryItem,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        copyToClipboard(context, item.generatedReply)
    }
}
