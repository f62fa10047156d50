/*
 * Invoking this callback launches a coroutine in the given scope that marks the tone as selected,
 * then shows a confirming toast.
 */
package app.selrora.android.ui.toneshop

import android.content.Context
import android.widget.Toast
import app.selrora.android.data.model.Tone
import app.selrora.android.data.repository.SelroraRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ActivateToneAction(
    private val tone: Tone,
    private val scope: CoroutineScope,
    private val repo: SelroraRepository,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // If setSelectedTone throws, the coroutine ends before the toast line is reached.
            repo.setSelectedTone(tone)
            Toast.makeText(context, "${tone.emoji} ${tone.name} activated!", Toast.LENGTH_SHORT).show()
        }
    }
}
