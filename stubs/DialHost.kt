// Host glue for running Dial on Robolectric, which stands in for the phone (used by the start and
// the tests): points the app at the stub server through its settings (JVM system properties), gives
// the host Android's HttpURLConnection behaviour (Robolectric's JVM one refuses PATCH; Android's is
// built on OkHttp), and registers the stand-ins that a phone would provide.
package `in`.drarivo.dial.stubs

import android.app.Application
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Bundle
import android.telephony.TelephonyManager
import com.android.internal.telephony.ISms
import java.lang.reflect.Proxy
import java.net.URL
import java.time.LocalDateTime
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager

object DialHost {
    /** The in-process stub server, started once per JVM when no external one is named. */
    var server: DialStubServer? = null
        private set

    fun prepare(startServer: Boolean) {
        if (startServer && server == null && System.getProperty("dial.api.base.url") == null) {
            server = DialStubServer().start().also {
                System.setProperty("dial.api.base.url", it.baseUrl)
                System.setProperty("dial.update.base.url", it.baseUrl)
            }
        }
        if (System.getProperty("dial.host.okhttp") == null) {
            System.setProperty("dial.host.okhttp", "installed")
            @Suppress("DEPRECATION")
            URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
        }
        val application = RuntimeEnvironment.getApplication()
        // The host is a phone with a SIM: it places calls and sends texts.
        listOf(PackageManager.FEATURE_TELEPHONY, PackageManager.FEATURE_TELEPHONY_CALLING, PackageManager.FEATURE_TELEPHONY_MESSAGING)
            .forEach { shadowOf(application.packageManager).setSystemFeature(it, true) }
        shadowOf(application.getSystemService(TelephonyManager::class.java)).apply {
            setIsSmsCapable(true)
            setDeviceSmsCapable(true)
            setVoiceCapable(true)
            setDeviceVoiceCapable(true)
        }
        // SmsManager asks the SMS service for the SIM to send from; Robolectric's shadow then takes the text.
        val binder = Binder()
        val sms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when {
                method.name == "asBinder" -> binder
                method.name == "getPreferredSmsSubscription" -> 1
                method.returnType == Int::class.javaPrimitiveType -> 0
                method.returnType == Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        } as ISms
        ShadowServiceManager.addBinderService("isms", ISms::class.java, sms)
        registerGoogleProvider(application)
        Robolectric.setupContentProvider(StubSmsProvider::class.java, "sms")
        Robolectric.setupContentProvider(StubCallLogProvider::class.java, "call_log")
        Robolectric.setupContentProvider(StubContactsProvider::class.java, "com.android.contacts")
    }

    /** Answers the platform's date picker, then the time picker it opens, as the user would. */
    fun answerDateTimePickers(at: LocalDateTime) {
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(at.year, at.monthValue - 1, at.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(at.hour, at.minute)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        ShadowLooper.idleMainLooper()
    }

    /**
     * Robolectric's framework Credential Manager has no providers behind it, so the host acts as a
     * phone without that service, where Credential Manager asks the provider the app's manifest
     * names (as Play services' library declares it).
     */
    private fun registerGoogleProvider(application: Application) {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val service = ServiceInfo().apply {
            packageName = application.packageName
            name = "in.drarivo.dial.stubs.GoogleCredentialProviderHolder"
            metaData = Bundle().apply {
                putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", StubGoogleCredentialProvider::class.java.name)
            }
        }
        shadowOf(application.packageManager).addOrUpdateService(service)
    }
}

/** Prepares the host before the activity under test starts; the tests use the in-process server. */
class DialHostRule : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            DialHost.prepare(startServer = true)
            DialHost.server?.reset()
            base.evaluate()
        }
    }
}
