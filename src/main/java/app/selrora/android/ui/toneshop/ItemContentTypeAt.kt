/*
 * Turns a list index into the content type that contentType gives for the Tone at that index.
 */
package app.selrora.android.ui.toneshop

import app.selrora.android.data.model.Tone

private class ItemContentTypeAt(
    private val items: List<Tone>,
    private val contentType: (Tone) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
