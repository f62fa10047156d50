/*
 * Renders one history entry as a card. It shows a bold title, a preview of at most two lines, the
 * generated reply in full, and a footer with the tone name plus Copy and Remove buttons. The card
 * is stateless: Copy runs onContextMenuAction and Remove runs onRemove, and both are supplied by
 * the caller.
 */
package app.selrora.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.selrora.android.data.model.HistoryItem
import app.selrora.android.ui.theme.CharmPink

@Composable
internal fun HistoryItemCard(
    item: HistoryItem,
    onContextMenuAction: () -> Unit,
    onRemove: () -> Unit,
) {
    // With 6 dp of padding above and below each card, neighbouring cards in a list end up 12 dp
    // apart.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(item.title, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            // Only the preview is capped. A long preview stops after two lines with an ellipsis,
            // while the title and the reply wrap to as many lines as they need.
            Text(
                item.previewText,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            Text(item.generatedReply, fontSize = 15.sp)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(item.toneName, color = CharmPink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Row {
                    // The button reads Copy, but it runs whatever action is passed as
                    // onContextMenuAction, so the caller decides what it really does.
                    TextButton(onClick = onContextMenuAction) { Text("Copy") }
                    TextButton(onClick = onRemove) { Text("Remove") }
                }
            }
        }
    }
}
