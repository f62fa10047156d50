/*
 * Lays out a finished reply: a header row with the tone label and a copy button, the reply text, a
 * faint divider, then the refinement section. The tone and refinement state arrive as MutableState
 * holders owned by the caller. This code only reads the tone; the refinement holders are passed
 * straight on. Copying and refining go back to the caller through the two lambdas. The two small
 * functions at the end draw the Paste Conversation title text and a bare back-arrow icon, with no
 * click handling of their own.
 */
package app.selrora.android.ui.paste

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.selrora.android.data.model.Tone
import app.selrora.android.ui.starters.RefinementControls
import app.selrora.android.ui.starters.iconCopy
import app.selrora.android.ui.theme.CharmPink

/**
 * The generated reply with its Copy button and the refinement controls; refinements and copying
 * are the screen's own actions, handed in as [onRefine] and [onCopy].
 */
@Composable
internal fun GeneratedReplyContent(
    reply: String,
    selectedTone: MutableState<Tone>,
    revisionChips: List<String>,
    isRefining: MutableState<Boolean>,
    customRefinement: MutableState<String>,
    onRefine: (String) -> Unit,
    onCopy: (String) -> Unit,
) {
    Column(Modifier.padding(18.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reading the holder here makes the label follow tone changes; a tone named "Calm"
            // gives its emoji followed by "CALM REPLY".
            val tone = selectedTone.value
            Text("${tone.emoji} ${tone.name.uppercase()} REPLY", color = CharmPink, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
            // Copies the reply string passed in for this composition.
            IconButton(onClick = { onCopy(reply) }) { iconCopy() }
        }
        Text(reply, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.Medium)

        Spacer(Modifier.height(16.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
        Spacer(Modifier.height(14.dp))

        Text("Refine Reply", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // The same holders are handed on unchanged, so whatever the controls write to isRefining
        // or customRefinement is seen by the caller.
        RefinementControls(revisionChips, isRefining, customRefinement, onRefine)
    }
}

@Composable
internal fun pasteConversationTitle() {
    Text("Paste Conversation", fontWeight = FontWeight.ExtraBold)
}

@Composable
internal fun pasteConversationBackIcon() {
    // The icon has no click handler of its own, so whoever places it must supply the back action.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}
