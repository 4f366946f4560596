/*
 * Drives the reminders screen on Robolectric and checks the results through the shadowed alarm and
 * notification services and the reminders preferences. The first test follows one manual reminder
 * through validation, creation, editing, firing and deletion. The second covers customer callbacks
 * and the exact-alarm prompt. The third calls the alarm receiver directly, using entries written
 * by hand.
 */
package `in`.drarivo.dial

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import `in`.drarivo.dial.stubs.DialHost
import `in`.drarivo.dial.stubs.DialHostRule
import `in`.drarivo.dial.ui.formatInstant
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    @get:Rule(order = 0) val host = DialHostRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The receiver looks entries up here by the key that ends its intent action, as the last test
     * shows.
     */
    private val store = app.getSharedPreferences("smay_dial_reminders", 0)

    /**
     * Waits on texts rather than sleeping: the call list must show before the tab is tapped, and
     * the callbacks heading marks the screen as loaded.
     */
    private fun openReminders() {
        signIn()
        ActivityScenario.launch(DialActivity::class.java)
        compose.waitForText("Asha Verma")
        compose.onNodeWithText("Reminders").performClick()
        compose.waitForText("Customer callbacks")
    }

    @Test
    fun addEditDeleteAndFireAReminder() {
        openReminders()
        compose.onNodeWithText("Rahul Mehta").assertExists()
        compose.onNodeWithText("Add reminder").performClick()
        compose.onNodeWithText("Enter a phone number.").assertExists()

        compose.onNodeWithText("Name (optional)").performTextInput("Supplier")
        compose.onNodeWithText("Phone number").performTextInput("98450 12345")
        // Seconds and nanos are zeroed because the pickers set only the hour and minute, so an
        // unrounded time would never equal the stored one.
        val past = ZonedDateTime.now(ZoneId.systemDefault()).minusDays(1).withSecond(0).withNano(0)
        compose.onNodeWithText("Pick reminder time").performClick()
        DialHost.answerDateTimePickers(past.toLocalDateTime())
        compose.onNodeWithText("Add reminder").performClick()
        compose.onNodeWithText("Pick a time in the future.").assertExists()

        // Two days ahead at 09:15 stays in the future whatever hour the test runs.
        val first = ZonedDateTime.now(ZoneId.systemDefault()).plusDays(2).withHour(9).withMinute(15).withSecond(0).withNano(0)
        // After the first pick, the time button is labelled with the formatted past time, so that
        // label is tapped to pick again.
        compose.onNodeWithText(formatInstant(past.toInstant().toString())).performClick()
        DialHost.answerDateTimePickers(first.toLocalDateTime())
        compose.onNodeWithText("Add reminder").performClick()
        compose.waitForText("Other call reminders")
        val reminder = DialReminderScheduler.manualReminders(app).single()
        assertEquals(first.toInstant().toEpochMilli(), reminder.atMillis)
        assertEquals(first.toInstant().toEpochMilli(), alarms.scheduledAlarms.single().triggerAtMs)

        val later = first.plusHours(3)
        compose.onNodeWithText("Edit").performClick()
        // The form's time button comes before the reminder's row.
        compose.onAllNodesWithText(formatInstant(first.toInstant().toString()))[0].performClick()
        DialHost.answerDateTimePickers(later.toLocalDateTime())
        compose.onNodeWithText("Save reminder").performClick()
        compose.waitForText(formatInstant(later.toInstant().toString()))
        // There is still a single alarm, so saving replaced the earlier alarm instead of adding
        // one, and the reminder kept its id.
        assertEquals(later.toInstant().toEpochMilli(), alarms.scheduledAlarms.single().triggerAtMs)
        assertEquals(reminder.id, DialReminderScheduler.manualReminders(app).single().id)

        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // Firing only queues the broadcast; idling the main looper lets the receiver post the
        // notification, titled "Call" plus the entered name, and drop the reminder.
        ShadowLooper.idleMainLooper()
        val posted = notifications.allNotifications.single()
        assertEquals("Call Supplier", posted.extras.getString("android.title"))
        assertTrue(DialReminderScheduler.manualReminders(app).isEmpty())

        // Schedules the same reminder again directly, then leaves and reopens the tab so the list
        // is read afresh.
        DialReminderScheduler.scheduleManual(app, reminder)
        compose.onNodeWithText("Calls").performClick()
        compose.onNodeWithText("Reminders").performClick()
        compose.waitForText("Supplier")
        compose.onNodeWithText("Delete").performClick()
        // Deletion is polled for, not asserted at once; once the list is empty its alarm is gone
        // and the section heading is hidden.
        compose.waitUntil { DialReminderScheduler.manualReminders(app).isEmpty() }
        assertTrue(alarms.scheduledAlarms.isEmpty())
        compose.onNodeWithText("Other call reminders").assertDoesNotExist()
    }

    @Test
    fun customerCallbackOpensTheCustomerAndExactAlarmsCanBeRequested() {
        // With exact alarms disallowed the screen offers Allow, which opens the system page for
        // granting them.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        openReminders()
        compose.onNodeWithText("Allow").performClick()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
        compose.onNodeWithText("Rahul Mehta").performClick()
        compose.waitForText("‹  Call list")
        compose.onNodeWithText("Wants the revised quote").assertExists()
    }

    @Test
    fun receiverIgnoresUnknownIdsAndDropsUnreadableReminders() {
        val receiver = DialReminderReceiver()
        // An unknown key and an entry that is not valid JSON post nothing, and the unreadable
        // entry is removed.
        receiver.onReceive(app, Intent("in.drarivo.dial.REMINDER.missing"))
        store.edit().putString("broken", "{not json").commit()
        receiver.onReceive(app, Intent("in.drarivo.dial.REMINDER.broken"))
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(!store.contains("broken"))

        // A readable entry becomes a notification with its title, then is removed.
        store.edit().putString("ok", """{"title":"Call back Asha","body":"Quote ready"}""").commit()
        receiver.onReceive(app, Intent("in.drarivo.dial.REMINDER.ok"))
        assertEquals("Call back Asha", notifications.allNotifications.single().extras.getString("android.title"))
        assertTrue(!store.contains("ok"))
    }
}
