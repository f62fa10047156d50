/*
 * Draws a tappable card in a lazy list item and routes each tap by the Pro flag. The tap sets one
 * of two MutableState flags owned by the caller: the create-dialog flag for Pro users, the
 * Pro-sheet flag otherwise. The card only ever sets a flag to true and never clears it.
 */
package app.selrora.android.ui.toneshop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.selrora.android.ui.theme.CharmGold

// Card that opens the create dialog for Pro users and the Pro sheet otherwise.
@Composable
fun LazyItemScope.ToneShopCreateCard(
    isPro: State<Boolean>,
    showCreateDialog: MutableState<Boolean>,
    showProSheet: MutableState<Boolean>
) {
    Surface(
        modifier = Modifier.fillMaxWidth()
            .clickable {
                // isPro is read inside the click lambda, so the branch uses the value at tap time,
                // not the value from the last composition.
                if (isPro.value) showCreateDialog.value = true
                else showProSheet.value = true
            },
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
    ) {
        Column(
            modifier = Modifier.padding(vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The emoji, title and badge stack centered with 4 dp and 6 dp gaps; the Pro badge is
            // shown to every user, Pro or not.
            Text("✨", fontSize = 24.sp)
            Spacer(Modifier.height(4.dp))
            Text("Create My Tone", fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            Text(
                "👑 Pro Feature",
                color = CharmGold, fontSize = 10.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}
