/*
 * Renders one reminder as a rounded white card inside a lazy list item. The class holds the
 * reminder list plus shared mutable form and list state. Its invoke operator picks the reminder by
 * index and hands it, with that same state, to ReminderRowContent.
 */
package `in`.drarivo.dial.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import `in`.drarivo.dial.DialManualReminder

internal class RemindersItemContent(
    private val items: List<DialManualReminder>,
    private val context: Context,
    private val editingId: MutableState<String?>,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val reminderAt: MutableState<String?>,
    private val formError: MutableState<String?>,
    private val manualReminders: MutableState<List<DialManualReminder>>
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called from a lazy list item.
     * The index must lie within items, or the list lookup throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val reminder = items[index]
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            // ReminderRowContent(...) returns a value that is then invoked with the Card's
            // ColumnScope as its argument.
            ReminderRowContent(
                reminder = reminder,
                context = context,
                editingId = editingId,
                name = name,
                phone = phone,
                reminderAt = reminderAt,
                formError = formError,
                manualReminders = manualReminders
            )(this)
        }
    }
}
