/*
 * Renders one generated opener: a header with the tone label and save and copy actions, the opener
 * text, and a refinement area under a divider. All state comes from the caller as MutableState
 * holders, so these composables only read or write values the caller owns. Saving runs in the
 * passed scope, while copying runs directly in the click handler. Every refinement instruction,
 * whether from a chip or typed, flows through RefinementControls into refineStarter together with
 * the same state holders.
 */
package app.selrora.android.ui.starters

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.selrora.android.data.model.Tone
import app.selrora.android.ui.theme.CharmPink

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The displayed, saved and copied text is the starter parameter, while a refinement is given
 * generatedStarter, isRefining, errorMessage and strategy to work with.
 */
@Composable
internal fun ConversationStartersContent(
    starter: String,
    selectedTone: MutableState<Tone>,
    scope: CoroutineScope,
    context: Context,
    topic: MutableState<String>,
    revisionChips: List<String>,
    generatedStarter: MutableState<String>,
    isRefining: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    strategy: MutableState<String?>,
    customRefinement: MutableState<String>,
) {
    Column(Modifier.padding(18.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reading selectedTone.value here makes the label recompose when the tone changes; a
            // tone named Calm would show its emoji followed by CALM OPENER.
            val tone = selectedTone.value
            Text("${tone.emoji} ${tone.name.uppercase()} OPENER", color = CharmPink, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
            // Save to Favorites + copy
            Row(verticalAlignment = Alignment.Top) {
                // Saving is launched in the caller's scope and saves the displayed starter, not
                // generatedStarter.
                IconButton(onClick = {
                    scope.launch { saveStarterToFavorites(starter, context, topic, selectedTone) }
                }) { iconSaveToFavorites() }
                // Copying needs no coroutine and uses the same starter text that is shown and
                // saved.
                IconButton(onClick = { copyToClipboard(context, starter) }) { iconCopy() }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(starter, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.Medium)

        Spacer(Modifier.height(16.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
        Spacer(Modifier.height(14.dp))

        // Refine / Revise
        Text("Refine / Revise Opener", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // The controls hand over only the instruction string; everything else refineStarter
        // receives comes from this function's own parameters.
        RefinementControls(revisionChips, isRefining, customRefinement) { instruction ->
            refineStarter(scope, generatedStarter, isRefining, errorMessage, topic, strategy, context, selectedTone, instruction)
        }
    }
}

/**
 * The revision chips and the custom instruction under a generated text; [onRefine] gets the
 * instruction that was chosen or typed.
 */
@Composable
internal fun RefinementControls(
    revisionChips: List<String>,
    isRefining: MutableState<Boolean>,
    customRefinement: MutableState<String>,
    onRefine: (String) -> Unit,
) {
    Column {
        // The row scrolls horizontally, so any number of chips stays on a single line instead of
        // wrapping.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip is never shown as selected and sends its own label as the instruction.
            // Chips are disabled while isRefining is true, so no second refinement can start from
            // them.
            revisionChips.forEach { chip ->
                FilterChip(
                    selected = false,
                    onClick = {
                        onRefine(chip)
                    },
                    label = { Text(chip, fontSize = 11.sp) },
                    enabled = !isRefining.value,
                    shape = RoundedCornerShape(8.dp),
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The field's weight of 1 gives it all the width left over after the spacer and the
            // button.
            OutlinedTextField(
                value = customRefinement.value,
                onValueChange = { customRefinement.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Custom edit instruction…") },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
            )
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = {
                    if (customRefinement.value.isNotBlank()) {
                        // This repeats the enabled check, so a blank or whitespace-only
                        // instruction such as three spaces is never passed to onRefine.
                        onRefine(customRefinement.value)
                        // The field is cleared only after onRefine returns, so the callback still
                        // receives the full typed text.
                        customRefinement.value = ""
                    }
                },
                enabled = customRefinement.value.isNotBlank() && !isRefining.value,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = CharmPink),
            ) {
                // While refining, a small spinner replaces the Revise label; the button is also
                // disabled then, so the spinner only shows progress.
                if (isRefining.value) CircularProgressIndicator(strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.size(16.dp))
                else Text("Revise", fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
