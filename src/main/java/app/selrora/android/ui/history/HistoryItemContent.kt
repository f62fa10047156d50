/*
 * Renders one row of a lazy list by looking up a history item by index and handing it to
 * HistoryItemCard. The card gets a context-menu action built from the item and Context, and a
 * remove action built from the shared coroutine scope, the repository and the item.
 */
package app.selrora.android.ui.history

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.selrora.android.data.model.HistoryItem
import app.selrora.android.data.repository.SelroraRepository
import kotlinx.coroutines.CoroutineScope

internal class HistoryItemContent(
    private val items: List<HistoryItem>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val repository: SelroraRepository,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within the items' bounds, or this lookup throws.
        val item = items[index]
        // Callbacks are remembered so the card keeps the same instances until their inputs change
        HistoryItemCard(
            item = item,
            onContextMenuAction = remember(context, item) { HistoryItemContextAction(item, context) },
            onRemove = remember(scope, repository, item) { HistoryItemRemoveAction(scope, repository, item) },
        )
    }
}
