package `in`.drarivo.dial.telephony

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.telephony.TelephonyManager
import `in`.drarivo.dial.data.phone.SmsRepository

/**
 * Android asks the default SMS app to send the quick reply chosen while rejecting a call
 * (ACTION_RESPOND_VIA_MESSAGE, with the number in the data and the text in EXTRA_TEXT).
 */
class RespondViaMessageService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val address = intent?.data?.schemeSpecificPart.orEmpty()
        val text = intent?.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        if (intent?.action == TelephonyManager.ACTION_RESPOND_VIA_MESSAGE && address.isNotBlank() && text.isNotBlank()) {
            runCatching { SmsRepository(this).send(address, text) }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
