/*
 * Adapts a per-contact content-type function into an index lookup over a fixed contact list.
 */
package `in`.drarivo.dial.ui

import `in`.drarivo.dial.data.DialContact

private class ContactContentTypeAt(private val contentType: (DialContact) -> Any?, private val items: List<DialContact>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
