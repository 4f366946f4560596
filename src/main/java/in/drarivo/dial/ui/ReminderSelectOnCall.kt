/*
 * Holds one contact and passes it to onSelect when called with no arguments.
 */
package `in`.drarivo.dial.ui

import `in`.drarivo.dial.data.DialContact

internal class ReminderSelectOnCall(
    private val onSelect: (DialContact) -> Unit,
    private val contact: DialContact,
) : () -> Unit {
    override fun invoke() {
        onSelect(contact)
    }
}
