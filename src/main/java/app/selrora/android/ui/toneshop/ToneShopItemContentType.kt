/*
 * Adapts a per-tone content-type function to the index-based form, looking each position up in
 * items.
 */
package app.selrora.android.ui.toneshop

import app.selrora.android.data.model.CustomTone

class ToneShopItemContentType(
    private val items: List<CustomTone>,
    private val contentType: (CustomTone) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
