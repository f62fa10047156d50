/*
 * Shows one of two full-width banners, chosen by the Pro flag: free users get a clickable upsell
 * card and Pro users a static gold status strip. The only state it writes is showProSheet, which
 * it sets to true and never clears. Because isPro.value is read during composition, a change to
 * that State recomposes this item and swaps the banner.
 */
package app.selrora.android.ui.toneshop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.selrora.android.ui.theme.CharmGold
import app.selrora.android.ui.theme.CharmPink
import app.selrora.android.ui.theme.CharmPurple

// Upsell banner for free users, status badge for Pro users.
@Composable
fun LazyItemScope.ToneShopProBanner(
    isPro: State<Boolean>,
    showProSheet: MutableState<Boolean>
) {
    if (!isPro.value) {
        Surface(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .clickable { showProSheet.value = true },
            shape = RoundedCornerShape(20.dp),
            color = CharmPink.copy(alpha = 0.12f),
            border = BorderStroke(1.5.dp, CharmPink.copy(alpha = 0.6f)),
        ) {
            // The background is applied before the padding, so the purple-to-pink gradient fills
            // the whole card, including the 20 dp inset, over the Surface's pink tint.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                CharmPurple.copy(alpha = 0.2f),
                                CharmPink.copy(alpha = 0.15f)
                            )
                        )
                    )
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("✨", fontSize = 28.sp)
                Spacer(Modifier.height(8.dp))
                Text("Unlock the full experience",
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(4.dp))
                // This feature list repeats the wording of the Pro-active strip below, but the two
                // strings are separate literals, so an edit must change both.
                Text("50 practices/day  •  Unlimited voices  •  All unlocks free",
                    color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                // The button sets the same flag as the card's own click, so tapping either one
                // opens the sheet.
                Button(
                    onClick = { showProSheet.value = true },
                    shape = RoundedCornerShape(50.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CharmGold),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("👑", fontSize = 14.sp)
                        Spacer(Modifier.width(6.dp))
                        Text("Start Free Trial", color = Color.Black,
                            fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
                    }
                }
            }
        }
    } else {
        // Pro users get a strip with no click handler, so showProSheet is never touched in this
        // branch.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = CharmGold.copy(alpha = 0.15f),
            border = BorderStroke(1.dp, CharmGold.copy(alpha = 0.5f)),
        ) {
            // This is a single Text with 16 by 10 dp padding; it wraps onto more lines when the
            // width is too narrow for the whole summary.
            Text(
                text = "👑  Pro active — 50 practices/day  •  Unlimited voices  •  All unlocks free",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                color = CharmGold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
