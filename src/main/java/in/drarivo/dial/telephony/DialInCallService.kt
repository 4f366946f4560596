package `in`.drarivo.dial.telephony

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.telecom.Call
import android.telecom.InCallService
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import `in`.drarivo.dial.DialActivity
import `in`.drarivo.dial.ui.InCallActivity

/**
 * The dialer's in-call service, bound by Android while Dial is the phone app: it hands each call to
 * DialCallSession and InCallActivity, and keeps a connected call for its follow-up in Dial.
 */
class DialInCallService : InCallService() {
    private val callCallback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            DialCallSession.update(call, state)
        }
    }

    override fun onCallAdded(call: Call) {
        DialCallSession.attach(this, call)
        call.registerCallback(callCallback)
        startActivity(Intent(this, InCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onCallRemoved(call: Call) {
        call.unregisterCallback(callCallback)
        val completion = DialCallSession.detach(call) ?: return
        DialCallCompletionStore.record(this, completion)
        notifyFollowUp(completion)
    }

    override fun onDestroy() {
        DialCallSession.onServiceDestroyed(this)
        super.onDestroy()
    }

    /** Asks the user to log the call's outcome; DialActivity shows the stored completion. */
    private fun notifyFollowUp(completion: DialCallCompletion) {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(FOLLOW_UP_CHANNEL, "Call follow-ups", NotificationManager.IMPORTANCE_DEFAULT),
        )
        val open = PendingIntent.getActivity(
            this,
            DialCallCompletionStore.FOLLOW_UP_NOTIFICATION_ID,
            Intent(this, DialActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, FOLLOW_UP_CHANNEL)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle("How did the call with ${completion.phoneNumber} go?")
            .setContentText("Tap to log the outcome in Dial.")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        runCatching { NotificationManagerCompat.from(this).notify(DialCallCompletionStore.FOLLOW_UP_NOTIFICATION_ID, notification) }
    }

    private companion object {
        const val FOLLOW_UP_CHANNEL = "dial_call_follow_up"
    }
}
