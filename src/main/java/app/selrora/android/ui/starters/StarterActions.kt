package app.selrora.android.ui.starters

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.selrora.android.SelroraApp
import app.selrora.android.data.model.Tone
import app.selrora.android.ui.theme.CharmPink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stores the shown starter, its topic and tone in Favorites.
 */
internal suspend fun saveStarterToFavorites(
    starter: String,
    context: Context,
    topic: MutableState<String>,
    selectedTone: MutableState<Tone>,
) {
    SelroraApp.instance.repository.saveStarter(topic.value.trim(), starter, selectedTone.value.name)
    Toast.makeText(context, "Saved to Favorites!", Toast.LENGTH_SHORT).show()
}

/**
 * Rewrites the current starter by [instruction] in the selected tone. isRefining guards against a
 * second request while one runs; a failure keeps the starter and shows its message.
 */
internal fun refineStarter(
    scope: CoroutineScope,
    generatedStarter: MutableState<String>,
    isRefining: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    topic: MutableState<String>,
    strategy: MutableState<String?>,
    context: Context,
    selectedTone: MutableState<Tone>,
    instruction: String,
) {
    val current = generatedStarter.value
    if (current.isBlank() || isRefining.value) return
    isRefining.value = true
    errorMessage.value = null
    scope.launch {
        val openerContext = "Conversation opener about: ${topic.value.trim()}" +
            (strategy.value?.let { " (strategy: $it)" } ?: "")
        val result = SelroraApp.instance.repository.improveReply(current, instruction, openerContext, selectedTone.value)
        isRefining.value = false
        result.onSuccess { refined ->
            generatedStarter.value = refined
            Toast.makeText(context, "Opener revised!", Toast.LENGTH_SHORT).show()
        }.onFailure {
            errorMessage.value = it.message ?: "Failed to revise the opener."
        }
    }
}

internal fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("Selrora", text))
    Toast.makeText(context, "Copied to clipboard!", Toast.LENGTH_SHORT).show()
}

@Composable
internal fun iconSaveToFavorites() {
    Icon(Icons.Default.FavoriteBorder, contentDescription = "Save to Favorites", tint = CharmPink)
}

@Composable
internal fun iconCopy() {
    Icon(Icons.Default.ContentCopy, contentDescription = "Copy")
}
