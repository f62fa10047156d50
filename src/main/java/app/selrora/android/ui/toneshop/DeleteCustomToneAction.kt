/*
 * Invoking this callback launches a coroutine in the given scope that deletes the custom tone
 * through the repository, then shows a toast.
 */
package app.selrora.android.ui.toneshop

import android.content.Context
import android.widget.Toast
import app.selrora.android.data.model.CustomTone
import app.selrora.android.data.repository.SelroraRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DeleteCustomToneAction(
    private val custom: CustomTone,
    private val scope: CoroutineScope,
    private val repo: SelroraRepository,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The toast follows the delete, so a failing deleteCustomTone skips it.
            repo.deleteCustomTone(custom)
            Toast.makeText(context, "Deleted ${custom.name}", Toast.LENGTH_SHORT).show()
        }
    }
}
