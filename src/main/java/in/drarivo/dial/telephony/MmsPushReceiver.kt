package `in`.drarivo.dial.telephony

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/** The default SMS app must take MMS pushes; Dial only tells the user one arrived. */
class MmsPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION) SmsNotificationManager.notifyMmsReceived(context)
    }
}
