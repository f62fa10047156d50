/*
 * Draws one saved starter as a rounded, half-transparent card. The topic sits small on top, then
 * the starter text, then a footer with the tone name on the left and Open and Remove buttons on
 * the right. The card keeps no state: both buttons only call the lambdas they are given, so the
 * caller decides what opening and removing do.
 */
package app.selrora.android.ui.favorites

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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.selrora.android.data.model.SavedStarter
import app.selrora.android.ui.theme.CharmPink

@Composable
internal fun FavoriteItemCard(starter: SavedStarter, onOpen: () -> Unit, onRemove: () -> Unit) {
    // Each card has 6 dp of padding above and below, so two neighbouring cards in a list sit 12 dp
    // apart.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(starter.topic, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(6.dp))
            Text(starter.starter, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // SpaceBetween on a full-width row pushes the tone label to the left edge and the
            // button pair to the right edge.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(starter.toneName, color = CharmPink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Row {
                    // Both callbacks are passed straight to the buttons, so a tap runs them at
                    // once with no confirmation step in this card.
                    TextButton(onClick = onOpen) { Text("Open") }
                    TextButton(onClick = onRemove) { Text("Remove") }
                }
            }
        }
    }
}
