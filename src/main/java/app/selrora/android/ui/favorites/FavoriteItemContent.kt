/*
 * Renders one favorites entry: invoking the object with an index looks up that saved starter,
 * builds its open and remove callbacks once per set of keys, and passes them with the starter to
 * FavoriteItemCard.
 */
package app.selrora.android.ui.favorites

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.selrora.android.data.model.SavedStarter
import app.selrora.android.data.repository.SelroraRepository

import kotlinx.coroutines.CoroutineScope

// Item content of the favorites list: one card per saved starter.
class FavoriteItemContent(
    private val items: List<SavedStarter>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val repository: SelroraRepository
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val starter = items[index]
        // The keys make recomposition reuse the same callback until the context or starter
        // changes.
        val onOpen = remember(context, starter) { openFavoriteAction(starter, context) }
        val onRemove = remember(coroutineScope, repository, starter) { removeFavoriteAction(coroutineScope, repository, starter) }
        FavoriteItemCard(starter, onOpen, onRemove)
    }
}
