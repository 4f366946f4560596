/*
 * Copies a reminder's id, name, phone and time into the form state and marks it as being edited.
 */
package `in`.drarivo.dial.ui

import androidx.compose.runtime.MutableState
import `in`.drarivo.dial.DialManualReminder
import java.time.Instant

// Loads an existing reminder into the edit form.
internal class ReminderEditAction(
    private val reminder: DialManualReminder,
    private val editingId: MutableState<String?>,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val reminderAt: MutableState<String?>,
    private val formError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        editingId.value = reminder.id
        name.value = reminder.name
        phone.value = reminder.phone
        // Epoch millis become an ISO-8601 UTC string, e.g. 0 gives 1970-01-01T00:00:00Z.
        reminderAt.value = Instant.ofEpochMilli(reminder.atMillis).toString()
        // Clears any earlier error with an empty string, not null.
        formError.value = ""
    }
}
