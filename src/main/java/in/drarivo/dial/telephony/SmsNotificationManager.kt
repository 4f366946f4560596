/*
 * Posts message alerts on a single high-importance channel that vibrates and plays the default
 * notification sound. Each call registers the channel itself, then builds a PendingIntent that
 * opens DialActivity and posts through NotificationManagerCompat, so callers need no setup step or
 * call order. Text alerts are keyed by thread and carry the thread id to open. MMS alerts share
 * one fixed key and only open the activity.
 */
package `in`.drarivo.dial.telephony

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import `in`.drarivo.dial.DialActivity

object SmsNotificationManager {

    /**
     * The same id is used to create the channel and to build each notification; if the two differ,
     * notifications go to a channel that was never created.
     */
    private const val CHANNEL = "smay_dial_sms_v2"

    fun notifyIncoming(context: Context, threadId: Long, sender: String, preview: String) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // The channel is created on every call so it exists before the first post, because on
        // Android 8 and later a notification on a missing channel is not shown.
        val channel = NotificationChannel(
            CHANNEL,
            "Text messages",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Alerts for new text messages"
            enableVibration(true)
            setSound(
                android.media.RingtoneManager.getDefaultUri(
                    android.media.RingtoneManager.TYPE_NOTIFICATION
                ),
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
        }
        manager.createNotificationChannel(channel)
        val open = Intent(context, DialActivity::class.java).apply {
            putExtra(DialActivity.EXTRA_OPEN_SMS_THREAD, threadId)
            // If DialActivity is already on top, it gets this intent through onNewIntent instead
            // of a new instance starting; if an instance exists lower down, the activities above
            // it are cleared.
            addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        }
        // threadId.hashCode() is the request code here and the notification id below. Thread 42
        // hashes to 42, so a later message in the same thread replaces that thread's notification
        // and updates its PendingIntent, while other threads keep their own.
        val pending = PendingIntent.getActivity(
            context,
            threadId.hashCode(),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_action_email)
            .setContentTitle(sender)
            .setContentText(preview.ifBlank { "New text message" })
            .setStyle(NotificationCompat.BigTextStyle().bigText(preview))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // Any exception raised while posting is discarded, so the caller carries on.
        runCatching {
            NotificationManagerCompat.from(context).notify(threadId.hashCode(), notification)
        }
    }

    fun notifyMmsReceived(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL,
            "Text messages",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Alerts for new text messages"
            enableVibration(true)
            setSound(
                android.media.RingtoneManager.getDefaultUri(
                    android.media.RingtoneManager.TYPE_NOTIFICATION
                ),
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
        }
        manager.createNotificationChannel(channel)
        // 9432 is both the request code and the notification id, so each MMS alert replaces the
        // previous one.
        val pending = PendingIntent.getActivity(
            context,
            9432,
            Intent(context, DialActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_action_email)
            .setContentTitle("MMS received")
            .setContentText(
                "Dial received an MMS alert. Attachments need carrier MMS support."
            )
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        runCatching {
            NotificationManagerCompat.from(context).notify(9432, notification)
        }
    }
}
