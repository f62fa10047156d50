/*
 * Calling this object launches deleteHistoryItem on the given scope and returns at once, without
 * waiting for the deletion to finish.
 */
package app.selrora.android.ui.history

import app.selrora.android.data.model.HistoryItem
import app.selrora.android.data.repository.SelroraRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HistoryItemRemoveAction(
    private val scope: CoroutineScope,
    private val repository: SelroraRepository,
    private val item: HistoryItem,
) : () -> Unit {
    override fun invoke() {
        scope.launch { repository.deleteHistoryItem(item) }
    }
}
