package `in`.drarivo.dial.telephony

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import `in`.drarivo.dial.data.phone.SmsRepository

/**
 * As the default SMS app, Dial stores each delivered text itself: it joins the sender's thread,
 * the Messages tab is told, and a notification opens the thread.
 */
class SmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        // A long text arrives as several parts of one message.
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
        val first = parts.firstOrNull() ?: return
        val address = first.displayOriginatingAddress.orEmpty()
        val body = parts.joinToString("") { it.displayMessageBody.orEmpty() }
        val repository = SmsRepository(context)
        val threadId = repository.storeIncoming(address, body, first.timestampMillis.takeIf { it > 0 } ?: System.currentTimeMillis())
        SmsRepository.announceChange(context, threadId)
        val sender = repository.loadConversations().firstOrNull { it.threadId == threadId }?.contactName ?: address
        SmsNotificationManager.notifyIncoming(context, threadId, sender, body)
    }
}
