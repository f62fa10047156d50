/*
 * Accepts any item, ignores it, and always yields null as the key.
 */
package app.selrora.android.ui.toneshop

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
