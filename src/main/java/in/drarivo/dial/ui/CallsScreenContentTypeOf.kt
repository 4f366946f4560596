/*
 * Turns an index into its item's content type; bad indexes throw.
 */
package `in`.drarivo.dial.ui

internal class CallsScreenContentTypeOf(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
