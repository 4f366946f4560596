package `in`.drarivo.dial

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * Reminders are stored where DialReminderReceiver reads them (preferences "smay_dial_reminders",
 * key = id, JSON with "title" and "body") and fired by an alarm whose action names the id. Manual
 * reminders also keep their name, phone and time in that JSON, under ids that start with "manual-".
 */
object DialReminderScheduler {
    private const val PREFERENCES = "smay_dial_reminders"
    private const val ACTION_PREFIX = "in.drarivo.dial.REMINDER."
    const val MANUAL_PREFIX = "manual-"

    fun schedule(context: Context, id: String, atMillis: Long, title: String, body: String, extra: JSONObject = JSONObject()) {
        val payload = extra.put("title", title).put("body", body)
        store(context).edit().putString(id, payload.toString()).apply()
        val alarms = context.getSystemService(AlarmManager::class.java)
        val pending = alarmIntent(context, id)
        // Exact alarms need the user's permission from Android 12; without it the inexact form is used.
        if (alarms.canScheduleExactAlarms()) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pending)
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pending)
        }
    }

    fun scheduleManual(context: Context, reminder: DialManualReminder) {
        schedule(
            context,
            reminder.id,
            reminder.atMillis,
            "Call ${reminder.name.ifBlank { reminder.phone }}",
            "Reminder to call ${reminder.phone}.",
            JSONObject().put("name", reminder.name).put("phone", reminder.phone).put("atMillis", reminder.atMillis),
        )
    }

    fun cancel(context: Context, id: String) {
        store(context).edit().remove(id).apply()
        context.getSystemService(AlarmManager::class.java).cancel(alarmIntent(context, id))
    }

    /** Manual reminders not yet fired, soonest first. */
    fun manualReminders(context: Context): List<DialManualReminder> =
        store(context).all.mapNotNull { (id, raw) ->
            if (!id.startsWith(MANUAL_PREFIX)) return@mapNotNull null
            val json = runCatching { JSONObject(raw as String) }.getOrNull() ?: return@mapNotNull null
            DialManualReminder(id, json.optString("name"), json.optString("phone"), json.optLong("atMillis"))
        }.sortedBy { it.atMillis }

    private fun alarmIntent(context: Context, id: String): PendingIntent = PendingIntent.getBroadcast(
        context,
        id.hashCode(),
        Intent(context, DialReminderReceiver::class.java).setAction(ACTION_PREFIX + id),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun store(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
