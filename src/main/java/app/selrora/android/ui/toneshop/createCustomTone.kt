/*
 * Builds a custom tone from the dialog's trimmed fields with a fresh random UUID and saves it
 * through the repository. It then closes the dialog, clears the name and prompt, and shows a
 * toast.
 */
package app.selrora.android.ui.toneshop

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import app.selrora.android.data.model.CustomTone
import app.selrora.android.data.repository.SelroraRepository

import java.util.UUID

internal suspend fun createCustomTone(
    repository: SelroraRepository,
    context: Context,
    newToneName: MutableState<String>,
    newToneEmoji: MutableState<String>,
    newTonePrompt: MutableState<String>,
    showCreateDialog: MutableState<Boolean>
) {
    val tone = CustomTone(
        id = UUID.randomUUID().toString(),
        name = newToneName.value.trim(),
        emoji = newToneEmoji.value.trim().ifEmpty { "✨" },
        promptPrefix = newTonePrompt.value.trim()
    )
    repository.addCustomTone(tone)
    // These steps run only after addCustomTone returns, so if it throws, the dialog stays open
    // with its fields intact.
    showCreateDialog.value = false
    newToneName.value = ""
    newTonePrompt.value = ""
    Toast.makeText(context, "Custom tone created!", Toast.LENGTH_SHORT).show()
}
