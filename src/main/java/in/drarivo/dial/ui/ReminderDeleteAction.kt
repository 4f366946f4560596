/*
 * Deletes a reminder by cancelling it through the scheduler, then reloads the shown list from the
 * scheduler so the removal appears.
 */
package `in`.drarivo.dial.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import `in`.drarivo.dial.DialManualReminder
import `in`.drarivo.dial.DialReminderScheduler

// Cancels a reminder, reloads the list and clears the form if it was being edited.
internal class ReminderDeleteAction(
    private val context: Context,
    private val reminder: DialManualReminder,
    private val manualReminders: MutableState<List<DialManualReminder>>,
    private val editingId: MutableState<String?>,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val reminderAt: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        DialReminderScheduler.cancel(context, reminder.id)
        manualReminders.value = DialReminderScheduler.manualReminders(context)
        // Resets the form only when the deleted reminder is the one being edited, so the form is
        // not left bound to a removed id; an edit of another reminder is kept.
        if (editingId.value == reminder.id) {
            editingId.value = null
            name.value = ""
            phone.value = ""
            reminderAt.value = null
        }
    }
}
