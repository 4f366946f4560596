/*
 * Maps an index to its item's key; items may be null.
 */
package `in`.drarivo.dial.ui

internal class OutcomeDialogKeyOf(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
