/*
 * Clears stored history, then hides the dialog through its shared flag.
 */
package app.selrora.android.ui.history

import androidx.compose.runtime.MutableState
import app.selrora.android.data.repository.SelroraRepository

internal class ClearHistoryAction(
    private val repository: SelroraRepository,
    private val showClearDialogState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        repository.clearHistory()
        // Reached only after clearHistory returns; if it throws, the dialog stays open.
        showClearDialogState.value = false
    }
}
