/*
 * Renders a full-width row with the section label at the start and a "+ New" button at the end,
 * pushed apart by SpaceBetween. The button repeats the create card's Pro gate and sets either the
 * create-dialog flag or the Pro-sheet flag to true.
 */
package app.selrora.android.ui.toneshop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.selrora.android.ui.theme.CharmPink
import app.selrora.android.ui.theme.CharmPurple

// Section header; creating a tone is Pro-only, free users get the Pro sheet.
@Composable
fun LazyItemScope.ToneShopCustomTonesHeader(
    isPro: State<Boolean>,
    showCreateDialog: MutableState<Boolean>,
    showProSheet: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("MY CUSTOM TONES", color = CharmPink, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        // The Pro check runs when the button is tapped, so the current isPro value decides which
        // flag is set, even if it changed after this row was composed.
        TextButton(onClick = {
            if (isPro.value) showCreateDialog.value = true
            else showProSheet.value = true
        }) {
            Text("+ New", color = CharmPurple, fontWeight = FontWeight.ExtraBold, fontSize = 12.sp)
        }
    }
}
