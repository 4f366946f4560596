/*
 * Turns a per-contact key function into an index lookup over a fixed list.
 */
package `in`.drarivo.dial.ui

import `in`.drarivo.dial.data.DialContact

private class ContactKeyAt(private val key: (DialContact) -> Any, private val items: List<DialContact>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
