/*
 * Renders one row of a lazy list of custom tones as a ToneCard, shown as selected when its
 * converted name equals the active tone's name. Tapping launches setSelectedTone and deleting
 * launches deleteCustomTone on the given scope, and each callback shows a toast right after
 * launching.
 */
package app.selrora.android.ui.toneshop

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import app.selrora.android.data.model.CustomTone
import app.selrora.android.data.model.Tone
import app.selrora.android.data.repository.SelroraRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ToneShopItemContent(
    private val items: List<CustomTone>,
    private val scope: CoroutineScope,
    private val repository: SelroraRepository,
    private val context: Context,
    private val activeTone: State<Tone>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val item = items[index]
        // Because selection compares names only, two items that convert to the same name are both
        // marked selected.
        val tone = item.toTone()
        ToneCard(
            tone = tone,
            isSelected = tone.name == activeTone.value.name,
            onClick = remember(scope, repository, tone, context) {
                {
                    // The toast below runs at once, before setSelectedTone completes, so it does not
                    // confirm success.
                    scope.launch {
                        repository.setSelectedTone(tone)
                    }
                    Toast.makeText(context, "Tone switched to ${tone.name}", Toast.LENGTH_SHORT).show()
                }
            },
            onDelete = remember(scope, repository, item, context) {
                {
                    scope.launch {
                        repository.deleteCustomTone(item)
                    }
                    // As with the switch toast, this appears before deleteCustomTone has finished.
                    Toast.makeText(context, "Tone deleted", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }
}
