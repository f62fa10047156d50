/*
 * Shows a screen where the user pastes a conversation and gets a reply they can refine or copy.
 * Every piece of screen state is created here as a remembered MutableState holder and passed down
 * to PasteConversationScreenContent, which can read and write it. The result of that call is
 * invoked with the Scaffold padding. Refinement sends the current reply and an instruction to the
 * app repository in a coroutine, then stores the refined text and adds a history entry.
 */
package app.selrora.android.ui.paste

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import app.selrora.android.SelroraApp
import app.selrora.android.data.model.Tone

import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PasteConversationScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Holders are kept as MutableState objects so the same instances can be handed down, while the
    // delegated locals read and write those same values.
    val pastedTextState = remember { mutableStateOf("") }
    val pastedText by pastedTextState
    val additionalContext = remember { mutableStateOf("") }
    // The starting tone is the first of Tone.DEFAULT_TONES, so first() throws if that list is
    // empty.
    val selectedToneState = remember { mutableStateOf(Tone.DEFAULT_TONES.first()) }
    val selectedTone by selectedToneState
    val isGenerating = remember { mutableStateOf(false) }
    val isRefiningState = remember { mutableStateOf(false) }
    var isRefining by isRefiningState
    val customInstruction = remember { mutableStateOf("") }
    val generatedReplyState = remember { mutableStateOf<String?>(null) }
    var generatedReply by generatedReplyState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState

    // These labels are passed as revision chips, and the chosen label reaches refineReply as the
    // instruction text.
    val refinementOptions = listOf(
        "Shorter",
        "More playful",
        "More mysterious",
        "Add humor",
        "Direct & confident"
    )

    // Places the text on the system clipboard as plain text labelled "Selrora Reply", then
    // confirms with a short toast.
    fun copyToClipboard(text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Selrora Reply", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "Copied to clipboard!", Toast.LENGTH_SHORT).show()
    }

    // Rewrites the current reply with the given instruction and records it in the history
    fun refineReply(instruction: String) {
        // Nothing happens until a reply exists, and the isRefining check stops a second tap from
        // starting overlapping requests.
        val current = generatedReply ?: return
        if (isRefining) return

        // The flag is set before the coroutine launches, so a call made right after this one
        // already sees it as true.
        isRefining = true
        errorMessage = null

        scope.launch {
            val repository = SelroraApp.instance.repository
            // Only the first 500 characters of the pasted text go along as context, and shorter
            // text is sent whole.
            val result = repository.improveReply(current, instruction, pastedText.take(500))
            // The flag is cleared before the result is inspected, so refining is enabled again
            // after both success and failure.
            isRefining = false

            result.onSuccess { refined ->
                generatedReply = refined
                // The history subtitle is the first non-blank pasted line, cut to 100 characters.
                // For "\n  \nHey there" that is "Hey there", and "Chat reply" is used when every
                // line is blank.
                SelroraApp.instance.repository.addHistoryItem(
                    "chat",
                    "Refined Reply ($instruction)",
                    pastedText.lines().firstOrNull { it.isNotBlank() }?.take(100) ?: "Chat reply",
                    refined,
                    selectedTone.name
                )
                Toast.makeText(context, "Refined reply ready!", Toast.LENGTH_SHORT).show()
            }

            result.onFailure {
                // A fallback message is used when the exception has no message of its own.
                errorMessage = it.message ?: "Failed to refine reply."
            }
        }
    }

    // The top bar's back button calls onBack directly, and every other control lives in the
    // content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { pasteConversationTitle() },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        pasteConversationBackIcon()
                    }
                }
            )
        }
    ) { padding ->
        PasteConversationScreenContent(
            modifier = modifier,
            scope = scope,
            pastedText = pastedTextState,
            userFacts = additionalContext,
            selectedTone = selectedToneState,
            isLoading = isGenerating,
            errorMessage = errorMessageState,
            generatedReply = generatedReplyState,
            context = context,
            revisionChips = refinementOptions,
            isRefining = isRefiningState,
            customRefinement = customInstruction,
            onRefine = { refineReply(it) },
            onCopy = { copyToClipboard(it) },
        )(padding)
    }
}
