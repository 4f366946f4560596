/*
 * Renders one lazy-list row: takes the contact at the given index, builds its two click handlers,
 * and passes them with the contact to ContactCard.
 */
package `in`.drarivo.dial.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import `in`.drarivo.dial.data.DialContact

internal class ContactItemContent(private val items: List<DialContact>, private val onSelect: (DialContact) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val contact = items[index]
        // Keyed on onSelect and contact, so both handlers are rebuilt only when either of them
        // changes.
        val onClick = remember(onSelect, contact) { ReminderSelectOnClick(onSelect, contact) }
        val onCall = remember(onSelect, contact) { ReminderSelectOnCall(onSelect, contact) }
        ContactCard(contact, onClick, onCall)
    }
}
