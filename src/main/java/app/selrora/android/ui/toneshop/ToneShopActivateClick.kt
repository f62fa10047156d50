/*
 * Acts as a click handler object: invoking it either raises the shared Pro-sheet flag or launches
 * a coroutine that saves the tone and then confirms with a toast.
 */
package app.selrora.android.ui.toneshop

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import app.selrora.android.data.model.Tone
import app.selrora.android.data.repository.SelroraRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Locked tones open the Pro sheet; unlocked ones are stored as the selected tone.
class ToneShopActivateClick(
    private val isLocked: Boolean,
    private val scope: CoroutineScope,
    private val showProSheet: MutableState<Boolean>,
    private val repo: SelroraRepository,
    private val tone: Tone,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        if (isLocked) showProSheet.value = true
        else scope.launch {
            // The toast runs in the same coroutine only after this call returns, so an exception
            // thrown here skips the confirmation.
            repo.setSelectedTone(tone)
            Toast.makeText(context, "${tone.emoji} ${tone.name} activated!", Toast.LENGTH_SHORT).show()
        }
    }
}
