package app.selrora.android.ui.toneshop

import android.content.Context
import androidx.compose.runtime.Composer
import app.selrora.android.data.model.Tone
import app.selrora.android.data.repository.SelroraRepository

private class ItemContent(
    private val items: List<Tone>,
    private val activeTone: androidx.compose.runtime.State<Tone>,
    private val isPro: androidx.compose.runtime.State<Boolean>,
    private val purchasedIds: androidx.compose.runtime.State<Set<String>>,
    private val showProSheet: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repo: SelroraRepository,
    private val context: Context
) : (androidx.compose.foundation.lazy.LazyItemScope, Int, androidx.compose.runtime.Composer, Int) -> Unit {
    override fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int, composer: androidx.compose.runtime.Composer, changed: Int) {
        var changed = changed
        androidx.compose.runtime.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
            // Each check fills in change bits only when the caller left them unset, comparing
            // itemScope and index with the last composition.
            if (changed and 0x6 == 0) changed = changed or if (composer.changed(itemScope)) 0x4 else 0x2
            if (changed and 0x30 == 0) changed = changed or if (composer.changed(index)) 0x20 else 0x10
            if (changed and 0x93 == 0x92 && composer.skipping) composer.skipToGroupEnd() else {
                if (androidx.compose.runtime.isTraceInProgress()) androidx.compose.runtime.traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
                val tone = items[index]
                composer.startReplaceGroup(-524996883)
                // Tones match by name, so a different instance with the same name still shows as
                // active.
                val isActive = tone.name == activeTone.value.name
                // A tone without a product ID is never locked; a paid one unlocks with Pro or its
                // own purchase.
                val locked = tone.productID != null && !isPro.value && !purchasedIds.value.contains(tone.productID)

                // Tone card click action, remembered per tone and lock state
                composer.startReplaceGroup(1507095420)
                // The action is rebuilt when lock state, tone, scope, repo or context changes, so
                // it never uses a stale lock state.
                val invalid = composer.changed(locked) or composer.changedInstance(scope) or composer.changedInstance(repo) or composer.changed(tone) or composer.changedInstance(context)
                var playAction = composer.rememberedValue()
                if (invalid || playAction === Composer.Empty) {
                    playAction = ToneCardAction(locked, scope, showProSheet, repo, tone, context)
                    composer.updateRememberedValue(playAction)
                }
                composer.endReplaceGroup()

                @Suppress("UNCHECKED_CAST")
                ToneCard(tone, isActive, locked, playAction as () -> Unit, null, composer, 0, 16)
                composer.endReplaceGroup()
                if (androidx.compose.runtime.isTraceInProgress()) androidx.compose.runtime.traceEventEnd()
            }
    }
}
