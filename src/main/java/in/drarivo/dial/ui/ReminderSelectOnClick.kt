/*
 * Binds one contact to onSelect so that a click handler can pass it on without taking arguments.
 */
package `in`.drarivo.dial.ui

import `in`.drarivo.dial.data.DialContact

internal class ReminderSelectOnClick(
    private val onSelect: (DialContact) -> Unit,
    private val contact: DialContact,
) : () -> Unit {
    override fun invoke() {
        onSelect(contact)
    }
}
