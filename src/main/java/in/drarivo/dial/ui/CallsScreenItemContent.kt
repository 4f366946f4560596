/*
 * Draws the contact at a list index as a ContactCard, wiring its click to onSelect and its call
 * action to onCall.
 */
package `in`.drarivo.dial.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import `in`.drarivo.dial.data.DialContact

internal class CallsScreenItemContent(
    private val items: List<DialContact>,
    private val onSelect: (DialContact) -> Unit,
    private val onCall: (DialContact) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; both lambdas capture this one contact.
        val contact = items[index]
        ContactCard(
            contact = contact,
            onClick = { onSelect(contact) },
            onCall = { onCall(contact) }
        )
    }
}
