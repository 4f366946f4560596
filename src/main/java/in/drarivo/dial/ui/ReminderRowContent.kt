/*
 * Draws one manual reminder as a row: a title, an optional phone line and the formatted time,
 * followed by edit and delete buttons. The row holds the caller's form state cells and
 * reminder-list cell and passes those same cell objects to the edit and delete actions. Those
 * actions can then change the state the caller reads.
 */
package `in`.drarivo.dial.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.drarivo.dial.DialManualReminder
import java.time.Instant

/**
 * The caller owns every MutableState here; this class only forwards the cells to the two actions.
 */
internal class ReminderRowContent(
    private val reminder: DialManualReminder,
    private val context: Context,
    private val editingId: MutableState<String?>,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val reminderAt: MutableState<String?>,
    private val formError: MutableState<String?>,
    private val manualReminders: MutableState<List<DialManualReminder>>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the text column take whatever width the two buttons leave free.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank name falls back to the phone as the title, so the separate phone line
                // appears only when a name exists.
                Text(if (reminder.name.isBlank()) reminder.phone else reminder.name, fontWeight = FontWeight.SemiBold)
                if (reminder.name.isNotBlank()) Text(reminder.phone, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                // atMillis becomes an ISO-8601 string through Instant.toString before
                // formatInstant receives it.
                Text(formatInstant(Instant.ofEpochMilli(reminder.atMillis).toString()), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
            // Remembered with only the reminder as key; the state cells are not keys, so passing
            // other cells keeps the earlier action.
            val onEdit = remember(reminder) { ReminderEditAction(reminder, editingId, name, phone, reminderAt, formError) }
            TextButton(onClick = onEdit, content = ComposableSingletons.editReminderLabel)
            // Keyed on context and reminder, so a change to either one rebuilds the delete action.
            val onDelete = remember(context, reminder) { ReminderDeleteAction(context, reminder, manualReminders, editingId, name, phone, reminderAt) }
            TextButton(onClick = onDelete, content = ComposableSingletons.deleteReminderLabel)
        }
    }
}
