/*
 * Turns a list index into the key computed for the Tone at that index.
 */
package app.selrora.android.ui.toneshop

import app.selrora.android.data.model.Tone

private class ItemKeyAt(
    private val items: List<Tone>,
    private val key: (Tone) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
