package app.selrora.android.ui.toneshop

import android.content.Context
import androidx.compose.runtime.Composer
import app.selrora.android.billing.BillingManager

private class FlirtyPackItem(
    private val isPro: androidx.compose.runtime.State<Boolean>,
    private val purchasedIds: androidx.compose.runtime.State<Set<String>>,
    private val context: Context,
    private val billingManager: BillingManager
) : (androidx.compose.foundation.lazy.LazyItemScope, androidx.compose.runtime.Composer, Int) -> Unit {
    override fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope, composer: androidx.compose.runtime.Composer, changed: Int) {
        // Skips only if changed has bit 0x10 set and bit 0x1 clear, and the composer allows
        // skipping.
        if ((changed and 0x11) == 16 && composer.skipping) composer.skipToGroupEnd() else {
            if (androidx.compose.runtime.isTraceInProgress()) androidx.compose.runtime.traceEventStart(1814699561, changed, -1, "app.selrora.android.ui.toneshop.ToneShopScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ToneShopScreen.kt:284)")
            // Pro owns this pack too, without buying its product ID.
            val isOwned = isPro.value || purchasedIds.value.contains("tonepack_flirty")
            // Purchase click handler, remembered until ownership, context or billing manager change
            composer.startReplaceGroup(1507243445)
            val invalid = composer.changed(isOwned) or composer.changedInstance(context) or composer.changedInstance(billingManager)
            var onClick = composer.rememberedValue()
            // Rebuilt when isOwned, context or billingManager changed, so the handler never acts
            // on a stale ownership value.
            if (invalid || onClick === Composer.Empty) {
                // Does nothing when owned or when context is not an Activity; the toast shows only
                // from purchase's callback.
                val purchase: () -> Unit = {
                    if (!isOwned) (context as? android.app.Activity)?.let { billingManager.purchase(it, "tonepack_flirty") { _ -> android.widget.Toast.makeText(context, "Flirty Pack Unlocked! 😘", android.widget.Toast.LENGTH_SHORT).show() } }
                }
                onClick = purchase
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            TonePackCard("Flirty & Romantic Pack", "Includes Teasing, Playful, and Spicy banter models", if (isOwned) "OWNED" else "$3.99", isOwned, onClick as () -> Unit, composer, 54)
            if (androidx.compose.runtime.isTraceInProgress()) androidx.compose.runtime.traceEventEnd()
        }
    }
}
