/*
 * Renders a form for pasting a chat, adding optional facts about the user and picking a tone, then
 * requests a generated reply and shows it. All state lives in MutableState handles passed in by
 * the caller, so this class only reads and writes them and never owns them. Typing, tapping a tone
 * and pressing the button write to those states. The button starts a coroutine on the caller's
 * scope that fills either generatedReply or errorMessage and then clears isLoading. The reply card
 * appears only once generatedReply is non-null, and it hands refine and copy actions back through
 * the supplied callbacks.
 */
package app.selrora.android.ui.paste

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.selrora.android.data.model.Tone
import app.selrora.android.ui.theme.CharmPink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scaffold body of the paste-conversation screen: input fields, tone picker,
 * generate button, error banner and the generated reply card.
 */
internal class PasteConversationScreenContent(
    private val modifier: Modifier,
    private val scope: CoroutineScope,
    private val pastedText: MutableState<String>,
    private val userFacts: MutableState<String>,
    private val selectedTone: MutableState<Tone>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val generatedReply: MutableState<String?>,
    private val context: Context,
    private val revisionChips: List<String>,
    private val isRefining: MutableState<Boolean>,
    private val customRefinement: MutableState<String>,
    private val onRefine: (String) -> Unit,
    private val onCopy: (String) -> Unit,
) {
    /**
     * Because invoke is an operator, an instance can be called as content(innerPadding), and every
     * state value read here makes Compose recompose when that state changes.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The caller's innerPadding is applied before verticalScroll, so the scaffold's insets
        // shrink the viewport; the 20.dp padding comes after it, so it sits inside the scrolled
        // content and moves with it.
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Paste text from any chat. Selrora preserves context and writes a response in your selected vibe.",
                modifier = Modifier.padding(bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                fontSize = 14.sp,
            )
            // The fixed 130.dp height keeps the field the same size however much text is pasted
            // into it.
            OutlinedTextField(
                value = pastedText.value,
                onValueChange = {
                    pastedText.value = it
                },
                modifier = Modifier.fillMaxWidth().height(130.dp),
                shape = RoundedCornerShape(14.dp),
                label = { Text("Conversation") },
                placeholder = { Text("Paste the chat here") },
            )
            Spacer(Modifier.height(12.dp))
            // This field has no fixed height, so it grows with its text; the button never checks
            // it, so leaving it empty is allowed.
            OutlinedTextField(
                value = userFacts.value,
                onValueChange = {
                    userFacts.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                label = { Text("About you (optional)") },
                placeholder = { Text("Facts the reply may use") },
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Select Tone",
                modifier = Modifier.padding(bottom = 8.dp),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            // horizontalScroll lets the chips run past the screen width instead of being squeezed
            // or wrapped.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (tone in Tone.DEFAULT_TONES) {
                    // Selection is matched by name rather than by object equality, so a different
                    // Tone instance with the same name still shows as selected.
                    val isSelected = tone.name == selectedTone.value.name
                    Surface(
                        modifier = Modifier.clickable {
                            // The chosen tone is read later by the button label and by the next
                            // generation call.
                            selectedTone.value = tone
                        },
                        shape = CircleShape,
                        color = if (isSelected) {
                            CharmPink
                        } else {
                            MaterialTheme.colorScheme.surfaceVariant
                        },
                    ) {
                        Text(
                            text = tone.name,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            // For example, a paste of only spaces is blank and disables the button, and while a
            // request is loading the button is also disabled, so a second request cannot be
            // started.
            val isEnabled = pastedText.value.isNotBlank() && !isLoading.value
            Button(
                onClick = {
                    if (pastedText.value.isNotBlank()) {
                        // The old error and reply are cleared before launching, so the banner and
                        // card disappear while the new reply is generated.
                        isLoading.value = true
                        errorMessage.value = null
                        generatedReply.value = null
                        scope.launch {
                            try {
                                // The three inputs are read when the coroutine body runs, not
                                // captured separately at click time.
                                generatedReply.value = generatePasteReply(
                                    pastedText.value,
                                    userFacts.value,
                                    selectedTone.value,
                                )
                            } catch (e: Exception) {
                                // If the exception has no message, a fixed fallback text is shown
                                // instead, so the banner always has something to display.
                                errorMessage.value = e.message ?: "Something went wrong"
                            } finally {
                                // finally resets isLoading on both success and failure, which
                                // re-enables the button and restores its label.
                                isLoading.value = false
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = isEnabled,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = CharmPink),
            ) {
                // The label follows the selected tone; for example, a tone named Calm gives
                // "Generate Calm Reply".
                Text(
                    text = if (isLoading.value) "Generating..." else "Generate ${selectedTone.value.name} Reply",
                    fontWeight = FontWeight.Bold,
                )
            }
            // The banner is shown only while errorMessage is non-null, and each new generation
            // clears it first.
            if (errorMessage.value != null) {
                Spacer(Modifier.height(16.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    // The elvis operator is needed because the state is read again here and cannot
                    // be smart-cast, but the enclosing check means the fallback text is not
                    // normally reached.
                    Text(
                        text = errorMessage.value ?: "",
                        modifier = Modifier.padding(12.dp),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
            }
            // Copying the value to a local lets the null check smart-cast it, and it ensures that
            // the value checked is the same one passed to the card.
            val reply = generatedReply.value
            if (reply != null) {
                Spacer(Modifier.height(24.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(
                        alpha = 0.5f,
                    ),
                ) {
                    // Refinements go through the screen's onRefine, which replaces the reply,
                    // toggles isRefining and reports errors through the same banner above.
                    GeneratedReplyContent(
                        reply = reply,
                        selectedTone = selectedTone,
                        revisionChips = revisionChips,
                        isRefining = isRefining,
                        customRefinement = customRefinement,
                        onRefine = onRefine,
                        onCopy = onCopy,
                    )
                }
            }
        }
    }
}
