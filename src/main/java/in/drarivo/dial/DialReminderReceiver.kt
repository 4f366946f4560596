/*
 * Fires the notification for a saved callback reminder. The broadcast action carries the reminder
 * id after a fixed prefix. The JSON payload for that id is read from private preferences and
 * removed, so each reminder fires once. A high-importance channel with sound and vibration is then
 * ensured. The notification opens DialActivity, and the id's hash serves as both the PendingIntent
 * request code and the notification id.
 */
package `in`.drarivo.dial

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

private const val CHANNEL_ID = "smay_dial_callback_reminders_v2"

class DialReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // "in.drarivo.dial.REMINDER.abc" yields "abc"; an action without the prefix passes through
        // unchanged, and a null action becomes empty.
        val id = intent.action.orEmpty().removePrefix("in.drarivo.dial.REMINDER.")
        if (id.isBlank()) return
        val store = context.getSharedPreferences("smay_dial_reminders", Context.MODE_PRIVATE)
        // No stored entry means nothing to show, so the broadcast is ignored.
        val raw = store.getString(id, null) ?: return
        // An unparseable payload is deleted so it is not looked up again.
        val payload = runCatching { JSONObject(raw) }.getOrNull() ?: run { store.edit().remove(id).apply(); return }
        // The entry is removed before posting, so a failure below still leaves the reminder
        // consumed.
        store.edit().remove(id).apply()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(CHANNEL_ID, "Dial reminders", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Sound alerts for callback reminders"
            enableVibration(true)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build())
        }
        manager.createNotificationChannel(channel)
        // A per-id request code keeps each reminder's PendingIntent separate, and
        // FLAG_UPDATE_CURRENT refreshes one that already exists.
        val pending = PendingIntent.getActivity(
            context,
            id.hashCode(),
            Intent(context, DialActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Missing "title" or "body" keys fall back to the default texts.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle(payload.optString("title", "Dial callback"))
            .setContentText(payload.optString("body", "It’s time to follow up."))
            .setStyle(NotificationCompat.BigTextStyle().bigText(payload.optString("body", "It’s time to follow up.")))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // Posting failures, such as a missing notification permission, are swallowed.
        runCatching { NotificationManagerCompat.from(context).notify(id.hashCode(), notification) }
    }
}
