package app.selrora.android.ui.favorites

import android.content.Context
import app.selrora.android.data.model.SavedStarter
import app.selrora.android.data.repository.SelroraRepository
import app.selrora.android.ui.starters.copyToClipboard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Opening a favorite puts its starter on the clipboard, ready to paste into the chat.
internal fun openFavoriteAction(starter: SavedStarter, context: Context): () -> Unit = {
    copyToClipboard(context, starter.starter)
}

internal fun removeFavoriteAction(scope: CoroutineScope, repository: SelroraRepository, starter: SavedStarter): () -> Unit = {
    scope.launch { repository.deleteSavedStarter(starter) }
}
