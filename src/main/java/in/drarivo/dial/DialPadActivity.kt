/*
 * Shows a dial pad for a number taken from the launching intent and places the call itself. If the
 * app is the default dialer, it places the call through TelecomManager. Otherwise it hands an
 * ACTION_CALL intent to another app. startCall checks for telephony and CALL_PHONE, and the
 * permission launcher resumes the flow through pendingCall. A Compose effect watches
 * DialCallSession and closes the screen once a call it saw live has gone. After a hand-off,
 * onPause and onResume close the screen when the user comes back.
 */
package `in`.drarivo.dial

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telecom.Call
import android.telecom.TelecomManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import `in`.drarivo.dial.telephony.DialCallSession
import `in`.drarivo.dial.telephony.DialRoleController
import `in`.drarivo.dial.ui.DialPadScreen
import `in`.drarivo.dial.ui.DialTheme

class DialPadActivity : ComponentActivity() {
    private var number by mutableStateOf("")
    /**
     * Set when startCall asks for a call and cleared in placeCall, so a permission grant places a
     * call only if one was requested.
     */
    private var pendingCall = false
    /**
     * True once the call has gone to another app; the effect, onPause and onResume then close this
     * screen.
     */
    private var openedExternalDialer = false
    /**
     * Marks that a call was seen live, or that the screen was left after a hand-off; a later loss
     * of the call or a resume then finishes the activity.
     */
    private var wasConnected = false
    /**
     * A grant places the call only if one is pending; a denial shows a toast, and a grant with
     * nothing pending does nothing.
     */
    private val callPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && pendingCall) placeCall() else if (!granted) Toast.makeText(this, "Allow phone access to place a call from Dial.", Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // For data "tel:12345" the scheme-specific part is "12345"; blank data falls back to
        // EXTRA_NUMBER, then to an empty string.
        number = (intent?.data?.schemeSpecificPart ?: "").ifBlank { intent?.getStringExtra(EXTRA_NUMBER) ?: "" }
        setContent {
            DialTheme {
                val activeCall = DialCallSession.activeCall
                val callState = DialCallSession.callState
                // Close once the call has ended or was handed to another dialer.
                LaunchedEffect(activeCall, callState) {
                    // A call in any state other than disconnected counts as connected, so a later
                    // null activeCall finishes the screen.
                    if (activeCall != null && callState != Call.STATE_DISCONNECTED) wasConnected = true
                    if (wasConnected && activeCall == null) finish()
                    // The effect reruns only when activeCall or callState changes, and a
                    // configuration change skips the finish.
                    if (openedExternalDialer && !isChangingConfigurations) finish()
                }
                DialPadScreen(
                    number,
                    { number = it },
                    { startCall() },
                    packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY),
                )
            }
        }
        if (intent?.action == Intent.ACTION_DIAL && number.isBlank()) number = intent?.data?.schemeSpecificPart ?: ""
        // Posting defers the call until onCreate has returned and the content is set.
        if (intent?.getBooleanExtra(EXTRA_AUTO_CALL, false) == true) window.decorView.post { startCall() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A new intent only replaces the number; EXTRA_AUTO_CALL is not acted on here.
        number = (intent.data?.schemeSpecificPart ?: "").ifBlank { intent.getStringExtra(EXTRA_NUMBER) ?: "" }
    }

    override fun onPause() {
        // Leaving for the other dialer's screen counts as connected, so the next resume closes
        // this one.
        if (openedExternalDialer) wasConnected = true
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (openedExternalDialer && wasConnected) finish()
    }

    private fun startCall() {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            Toast.makeText(this, "This device cannot place SIM calls.", Toast.LENGTH_LONG).show()
            return
        }
        pendingCall = true
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
        // Without the permission the flow continues asynchronously in the launcher callback.
        if (!granted) callPermissionLauncher.launch(Manifest.permission.CALL_PHONE) else placeCall()
    }

    private fun placeCall() {
        pendingCall = false
        // Any exception thrown while placing the call, including a security failure, becomes a
        // toast with its message.
        runCatching {
            val uri = Uri.fromParts("tel", number, null)
            if (DialRoleController.isDefaultDialer(this)) {
                getSystemService(TelecomManager::class.java).placeCall(uri, Bundle.EMPTY)
            } else {
                openedExternalDialer = true
                startActivity(Intent(Intent.ACTION_CALL, uri))
            }
        }.onFailure { Toast.makeText(this, it.message ?: "The call could not be started.", Toast.LENGTH_LONG).show() }
    }

    companion object {
        const val EXTRA_NUMBER = "in.drarivo.dial.extra.DIAL_NUMBER"
        const val EXTRA_AUTO_CALL = "in.drarivo.dial.extra.AUTO_CALL"

        fun intent(context: Context, number: String, autoCall: Boolean = false): Intent =
            Intent(context, DialPadActivity::class.java).apply {
                action = Intent.ACTION_DIAL
                // A blank number leaves data null, so the activity falls back to EXTRA_NUMBER,
                // which is blank too.
                data = number.takeIf { it.isNotBlank() }?.let { Uri.fromParts("tel", it, null) }
                putExtra(EXTRA_NUMBER, number)
                putExtra(EXTRA_AUTO_CALL, autoCall)
            }
    }
}
