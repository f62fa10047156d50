/*
 * A function object that ignores its argument and always returns null.
 */
package app.selrora.android.ui.toneshop

object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
