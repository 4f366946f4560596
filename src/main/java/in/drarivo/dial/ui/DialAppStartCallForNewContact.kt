package `in`.drarivo.dial.ui

import androidx.compose.runtime.MutableState
import `in`.drarivo.dial.data.DialContact
import `in`.drarivo.dial.data.DialSnapshot

/**
 * Same delegation as DialAppStartCall; the state holders are shared, so changes made by one
 * call are seen by the next.
 */
internal class DialAppStartCallForNewContact(private val onPlaceCall: (String) -> Unit, private val snapshot: MutableState<DialSnapshot>, private val leadMatchChoices: MutableState<List<DialContact>>, private val matchCallNumber: MutableState<String>, private val pendingCallNumber: MutableState<String>, private val pendingCallContact: MutableState<DialContact>, private val selectedContact: MutableState<DialContact>, private val tab: MutableState<DialTab>, private val showLeads: MutableState<Boolean>) : (String) -> Unit {
    override fun invoke(number: String) = dialAppStartCall(onPlaceCall, snapshot, leadMatchChoices, matchCallNumber, pendingCallNumber, pendingCallContact, selectedContact, tab, showLeads, number)
}
