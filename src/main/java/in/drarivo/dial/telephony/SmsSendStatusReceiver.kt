/*
 * Receives the sent callback for each part of an outgoing SMS and, once every part of a batch has
 * reported, marks the stored message as sent or failed in the SMS provider. Progress is kept in
 * private SharedPreferences under keys built from the batch id, so it carries over between
 * callbacks, and it is removed after the final update. The receiver then broadcasts
 * ACTION_SMS_CHANGED, limited to this app's package.
 */
package `in`.drarivo.dial.telephony

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import `in`.drarivo.dial.data.phone.SmsRepository

class SmsSendStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_SMS_SENT) return
        val messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, -1L)
        val batchId = intent.getStringExtra(EXTRA_BATCH_ID).orEmpty()
        intent.getIntExtra(EXTRA_PART_INDEX, -1)
        // A missing, zero or negative part count becomes 1, so a single callback finishes the
        // batch.
        val partCount = intent.getIntExtra(EXTRA_PART_COUNT, 1).coerceAtLeast(1)
        // Without a message id or batch id there is no row to update and no key to track, so the
        // callback is ignored.
        if (messageId < 0L || batchId.isBlank()) return
        // Counts down the parts of a batch; the message row is updated once every part has reported.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val countKey = "$COUNT_PREFIX$batchId"
        // Both prefixes are the same, so only the -failed suffix keeps this key apart from the
        // counter key.
        val failedKey = "$FAILED_PREFIX$batchId-failed"
        // The first callback seeds the counter from partCount. With 3 parts the stored value goes
        // 2, 1, 0, and only the third callback continues.
        val remaining = prefs.getInt(countKey, partCount) - 1
        // Failure is sticky: one part reporting anything other than RESULT_OK marks the whole
        // message failed.
        val failed = prefs.getBoolean(failedKey, false) || resultCode != Activity.RESULT_OK
        prefs.edit()
            .putInt(countKey, remaining)
            .putBoolean(failedKey, failed)
            .apply()
        if (remaining > 0) return
        val type = if (failed) Telephony.Sms.MESSAGE_TYPE_FAILED else Telephony.Sms.MESSAGE_TYPE_SENT
        val status = if (failed) Telephony.Sms.STATUS_FAILED else Telephony.Sms.STATUS_COMPLETE
        runCatching {
            context.contentResolver.update(
                Telephony.Sms.CONTENT_URI,
                ContentValues().apply {
                    put(Telephony.Sms.TYPE, type)
                    put(Telephony.Sms.STATUS, status)
                    put(Telephony.Sms.DATE_SENT, System.currentTimeMillis())
                },
                "${Telephony.Sms._ID} = ?",
                arrayOf(messageId.toString())
            )
        }
        // The keys are removed even if the update threw, so a reused batch id starts from a fresh
        // count.
        prefs.edit().remove(countKey).remove(failedKey).apply()
        context.sendBroadcast(
            Intent(SmsRepository.ACTION_SMS_CHANGED)
                .setPackage(context.packageName)
                .putExtra("thread_id", -1L)
        )
    }

    companion object {
        private const val ACTION_SMS_SENT = "in.drarivo.dial.action.SMS_SENT"
        private const val EXTRA_MESSAGE_ID = "message_id"
        private const val EXTRA_BATCH_ID = "batch_id"
        private const val EXTRA_PART_INDEX = "part_index"
        private const val EXTRA_PART_COUNT = "part_count"
        private const val PREFS = "smay_dial_sms_send"
        private const val COUNT_PREFIX = "batch-"
        private const val FAILED_PREFIX = "batch-"
    }
}
