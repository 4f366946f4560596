/*
 * Turns an index into its item's key; bad indexes throw.
 */
package `in`.drarivo.dial.ui

internal class CallsScreenKeyOf(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
