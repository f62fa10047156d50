/*
 * Turns a per-tone key function into an index-based one by looking each position up in items.
 */
package app.selrora.android.ui.toneshop

import app.selrora.android.data.model.CustomTone

class ToneShopItemKey(
    private val items: List<CustomTone>,
    private val key: (CustomTone) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
