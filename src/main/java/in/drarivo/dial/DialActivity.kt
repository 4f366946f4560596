/*
 * Hosts the Compose UI and connects it to Android flows: default phone and SMS role requests,
 * calls through the dial pad, exact-alarm settings, self-update installs and on-device speech
 * recognition. Lifecycle callbacks write Compose-backed fields and counters that only ever
 * increase, and these are passed to DialApp as parameters. A call launch saves a sequence
 * snapshot, the number and a start time. The pause and resume that follow decide whether the call
 * counts as returned, either from the call-session counter or by polling the call log on one
 * background thread. A downloaded update must match this package's name and version before the
 * installer opens.
 */
package `in`.drarivo.dial

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import `in`.drarivo.dial.auth.DialTokenStore
import `in`.drarivo.dial.data.DialApi
import `in`.drarivo.dial.data.DialAppUpdate
import `in`.drarivo.dial.data.phone.CallFilter
import `in`.drarivo.dial.data.phone.CallHistoryRepository
import `in`.drarivo.dial.telephony.DialCallCompletion
import `in`.drarivo.dial.telephony.DialCallCompletionStore
import `in`.drarivo.dial.telephony.DialCallSession
import `in`.drarivo.dial.telephony.DialRoleController
import `in`.drarivo.dial.ui.DialApp
import `in`.drarivo.dial.ui.DialRecognitionStarter
import `in`.drarivo.dial.ui.DialTheme
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Order matters here: onCreate builds the token store and API before setContent passes them down.
 * onPause must also run between a call launch and the next onResume, or the return check never
 * fires.
 */
class DialActivity : ComponentActivity() {

    private lateinit var tokenStore: DialTokenStore
    private lateinit var api: DialApi

    /**
     * Each of these is Compose snapshot state read inside setContent, so assigning it on the main
     * thread recomposes DialApp with the new value.
     */
    private var isDefaultPhoneApp by mutableStateOf(false)
    private var isDefaultSmsApp by mutableStateOf(false)
    /**
     * These counters are only ever incremented. Each event therefore gives a new value, even when
     * the payload is unchanged, such as the same SMS address arriving twice.
     */
    private var phoneReturnSequence by mutableStateOf(0)
    private var completedCall by mutableStateOf<DialCallCompletion?>(null)
    private var resumeSequence by mutableStateOf(0)
    private var smsLaunchSequence by mutableStateOf(0)
    private var incomingSmsAddress by mutableStateOf<String?>(null)
    private var incomingSmsBody by mutableStateOf<String?>(null)
    private var incomingSmsThread by mutableStateOf<Long?>(null)

    // Set when a call is handed to the phone app, so the next resume can check for its return.
    private var waitingForPhoneAppReturn = false
    /**
     * Set only in onPause while a launch is pending. Requiring it in onResume means a resume that
     * comes before the activity actually left the foreground is not read as a call return.
     */
    private var pausedForPhoneApp = false
    /**
     * Snapshot of DialCallSession.completedCallSequence at launch. A larger value on return means
     * a call completed through this app's own call session in the meantime.
     */
    private var callSequenceAtLaunch = 0
    private var callStartedAtMillis = 0L
    private var callNumberAtLaunch = ""

    /**
     * One thread, so call-log checks run one at a time off the main thread. shutdownNow in
     * onDestroy interrupts a check that is sleeping between retries.
     */
    private val callReturnVerifier: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Carries verifier results back to the main thread, where the Compose state is changed.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Re-reads the role whatever the result code, because the dialog result alone does not show
     * whether the role is now held.
     */
    private val phoneRoleLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        isDefaultPhoneApp = DialRoleController.isDefaultDialer(this)
    }

    private val smsRoleLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        isDefaultSmsApp = DialRoleController.isDefaultSmsApp(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tokenStore = DialTokenStore(this)
        api = DialApi(tokenStore)
        // Restores a completion stored before this activity existed so the UI can show it at once.
        // peek leaves it stored until acknowledgeCallCompletion runs.
        completedCall = DialCallCompletionStore.peek(this)
        isDefaultPhoneApp = DialRoleController.isDefaultDialer(this)
        isDefaultSmsApp = DialRoleController.isDefaultSmsApp(this)
        // Handles the starting intent here; intents that arrive later go through onNewIntent.
        acceptLaunchIntent(intent)
        // White system bars with dark icons.
        window.statusBarColor = android.graphics.Color.WHITE
        window.navigationBarColor = android.graphics.Color.WHITE
        // These deprecated flags request dark status and navigation icons so they stay visible on
        // the white bars.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR

        setContent {
            DialTheme {
                DialApp(
                    api = api,
                    tokenStore = tokenStore,
                    isDefaultPhoneApp = isDefaultPhoneApp,
                    isDefaultSmsApp = isDefaultSmsApp,
                    phoneReturnSequence = phoneReturnSequence,
                    completedCall = completedCall,
                    onCallCompletionHandled = { acknowledgeCallCompletion(it) },
                    resumeSequence = resumeSequence,
                    smsLaunchSequence = smsLaunchSequence,
                    smsAddressFromLaunch = incomingSmsAddress,
                    smsBodyFromLaunch = incomingSmsBody,
                    smsThreadFromLaunch = incomingSmsThread,
                    onRequestPhoneRole = {
                        val intent = DialRoleController.dialerRequestIntent(this)
                        val opened = runCatching { phoneRoleLauncher.launch(intent) }.isSuccess
                        if (!opened) {
                            // Reached when launch throws, for example when no activity handles the
                            // role request intent. The user is then pointed to the system
                            // default-apps screen instead.
                            Toast.makeText(
                                this,
                                "Open Settings → Default apps → Phone app to select Dial.",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    },
                    onRequestSmsRole = {
                        val intent = DialRoleController.smsRequestIntent(this)
                        val opened = runCatching { smsRoleLauncher.launch(intent) }.isSuccess
                        if (!opened) {
                            // Same fallback as the phone role, applied to the SMS role request.
                            Toast.makeText(
                                this,
                                "Open Settings → Default apps → SMS app to select Dial.",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    },
                    onRequestExactAlarm = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // The exact-alarm settings action exists only from API S, so on older
                            // versions this callback does nothing.
                            val opened = runCatching {
                                startActivity(
                                    Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")),
                                )
                            }.isSuccess
                            if (!opened) {
                                Toast.makeText(this, "Allow exact alarms in Android settings for on-time reminders.", Toast.LENGTH_LONG).show()
                            }
                        }
                    },
                    onCall = { number ->
                        callSequenceAtLaunch = DialCallSession.completedCallSequence
                        callNumberAtLaunch = number
                        callStartedAtMillis = System.currentTimeMillis()
                        waitingForPhoneAppReturn = true
                        try {
                            // The launch state is recorded before startActivity so that onPause
                            // already sees waitingForPhoneAppReturn set. The call goes through
                            // DialPadActivity with autoCall on.
                            startActivity(DialPadActivity.intent(this, number, autoCall = true))
                        } catch (e: Exception) {
                            // A failed launch clears the wait, so the next resume is not taken as
                            // a call return.
                            waitingForPhoneAppReturn = false
                        }
                    },
                    speechRecognizerLauncher = DialRecognitionStarter(::startPostCallRecognition),
                    onInstallDialUpdate = ::installDialUpdate,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this newest intent instead of the original
        // launch intent.
        setIntent(intent)
        acceptLaunchIntent(intent)
    }

    private fun acceptLaunchIntent(intent: Intent?) {
        // A SENDTO intent carries the recipient in the URI's scheme-specific part, so
        // "smsto:5551234" gives "5551234", and the text in "sms_body". The address is capped at 64
        // characters and the body at 2,000. The thread is cleared so an earlier selection does not
        // carry over.
        if (intent?.action.orEmpty() == Intent.ACTION_SENDTO) {
            incomingSmsAddress = intent?.data?.schemeSpecificPart?.take(64)
            incomingSmsBody = intent?.getStringExtra("sms_body")?.take(2_000)
            incomingSmsThread = null
            smsLaunchSequence += 1
        } else if (intent?.hasExtra(EXTRA_OPEN_SMS_THREAD) == true || intent?.hasExtra(EXTRA_SMS_ADDRESS) == true) {
            // Internal launches use the EXTRA_* keys, and either the thread or the address extra
            // is enough to enter this branch.
            incomingSmsAddress = intent?.getStringExtra(EXTRA_SMS_ADDRESS)?.take(64)
            incomingSmsBody = intent?.getStringExtra(EXTRA_SMS_BODY)?.take(2_000)
            // A missing thread extra defaults to -1, which takeIf turns into null, so only ids of
            // 0 or more are passed on.
            incomingSmsThread = intent?.getLongExtra(EXTRA_OPEN_SMS_THREAD, -1L)
                ?.takeIf { it >= 0 }
            smsLaunchSequence += 1
        }
    }

    override fun onPause() {
        // Marks that the activity really left the foreground after a call launch.
        if (waitingForPhoneAppReturn) pausedForPhoneApp = true
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Bumped on every resume, giving the UI a new value each time the activity returns.
        resumeSequence += 1
        // Roles are re-read because the user can change default apps in system settings while
        // away.
        isDefaultPhoneApp = DialRoleController.isDefaultDialer(this)
        isDefaultSmsApp = DialRoleController.isDefaultSmsApp(this)
        // A stored completion replaces nothing that is already shown; it is used only when
        // completedCall is null. The follow-up notification is cancelled whenever a completion is
        // pending.
        DialCallCompletionStore.peek(this)?.let { completion ->
            if (completedCall == null) completedCall = completion
            DialCallCompletionStore.cancelFollowUpNotification(this)
        }
        // Back from the unknown-sources screen, the install continues only if permission is now
        // granted and a pending pair exists. Both branches drop the pair so that a later resume
        // cannot relaunch it.
        if (waitingForInstallPermission) {
            waitingForInstallPermission = false
            val pending = pendingUpdateInstall
            if (packageManager.canRequestPackageInstalls() && pending != null) {
                pendingUpdateInstall = null
                // The installer step checks the APK again, since the file could change or
                // disappear while the user was in settings.
                launchVerifiedDialInstaller(pending.first, pending.second)
            } else {
                pendingUpdateInstall = null
                Toast.makeText(this, "Allow Dial to install apps, then check for updates again.", Toast.LENGTH_LONG).show()
            }
        }
        if (waitingForPhoneAppReturn && pausedForPhoneApp) {
            waitingForPhoneAppReturn = false
            pausedForPhoneApp = false
            // When this app is the default dialer, a return counts only if no completion is
            // showing and the sequence has moved past its snapshot, for example from 4 at launch
            // to 5 now. Otherwise the call went through another phone app and the call log is
            // checked.
            if (isDefaultPhoneApp) {
                if (completedCall == null) {
                    if (DialCallSession.completedCallSequence > callSequenceAtLaunch) phoneReturnSequence += 1
                }
            } else {
                verifyExternalCallReturn()
            }
        }
    }

    /**
     * Acknowledges the completion by id, then peeks again so the next stored completion, if any,
     * is shown; otherwise the field becomes null.
     */
    private fun acknowledgeCallCompletion(id: String) {
        DialCallCompletionStore.acknowledge(this, id)
        completedCall = DialCallCompletionStore.peek(this)
    }

    private fun verifyExternalCallReturn() {
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Without the call-log permission the answer cannot be verified, so any return counts.
            phoneReturnSequence += 1
            return
        }
        // Copied to locals before the background task, so a later launch that overwrites the
        // fields cannot change this check.
        val expectedNumber = normalizedPhone(callNumberAtLaunch)
        val startedAtMillis = callStartedAtMillis
        callReturnVerifier.execute {
            var answered = false
            // Look for an answered outgoing call to the dialled number, retrying while the call log catches up.
            for (attempt in 0 until 4) {
                // Reads the latest 50 outgoing calls up to 4 times, 500 ms apart. A call matches
                // when both digit strings are non-blank and either equal or, with at least 7
                // digits on the shorter side, one ends with the other: "15551234567" matches
                // "5551234567". It must also start no earlier than 2 seconds before launch and
                // last longer than 0 seconds.
                val calls = CallHistoryRepository(this).loadCalls(CallFilter.OUTGOING, limit = 50)
                answered = calls.any { call ->
                    val number = normalizedPhone(call.number)
                    (expectedNumber.isNotBlank() && number.isNotBlank() && (number == expectedNumber ||
                        (minOf(number.length, expectedNumber.length) >= 7 &&
                            (number.endsWith(expectedNumber) || expectedNumber.endsWith(number))))) &&
                        call.dateMillis >= startedAtMillis - 2_000 &&
                        call.durationSeconds > 0
                }
                // Stops on a match or after the fourth read, so no sleep follows the last attempt
                // and the total wait is at most 1.5 seconds.
                if (answered || attempt == 3) break
                try {
                    Thread.sleep(500)
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag and gives up without signalling a return. This
                    // is how shutdownNow in onDestroy ends a waiting check.
                    Thread.currentThread().interrupt()
                    return@execute
                }
            }
            if (answered) {
                // Runs on the main thread, and the state change is skipped once the activity is
                // finishing or destroyed.
                mainHandler.post {
                    if (!isFinishing && !isDestroyed) phoneReturnSequence += 1
                }
            }
        }
    }

    /**
     * Keeps only digits, so "+1 (555) 010" becomes "1555010". Input with no digits gives an empty
     * string, which never matches in the call-log check.
     */
    private fun normalizedPhone(value: String): String = value.filter(Char::isDigit)

    /**
     * Holds the APK and its update info while the user visits the unknown-sources screen; onResume
     * consumes and clears it.
     */
    private var pendingUpdateInstall: Pair<File, DialAppUpdate>? = null
    private var waitingForInstallPermission = false

    /**
     * The archive must be a file whose package name equals this app's and whose version code and
     * name equal the update's. Without install permission, the pair is parked and the per-app
     * settings screen opens, and onResume finishes the flow. Otherwise the installer opens
     * directly.
     */
    private fun installDialUpdate(apkFile: File, update: DialAppUpdate) {
        if (!apkFile.isFile) {
            Toast.makeText(this, "The downloaded update is missing. Check for updates again.", Toast.LENGTH_LONG).show()
            return
        }
        // getPackageArchiveInfo returns null for a file it cannot parse, and that fails the
        // identity check.
        val archive = packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
        val sameIdentity = archive != null && archive.packageName == packageName &&
            archiveVersionCode(archive) == update.versionCode.toLong() &&
            archive.versionName == update.versionName
        if (!sameIdentity) {
            Toast.makeText(this, "This update does not match Dial and was blocked.", Toast.LENGTH_LONG).show()
            return
        }
        if (!packageManager.canRequestPackageInstalls()) {
            pendingUpdateInstall = apkFile to update
            waitingForInstallPermission = true
            Toast.makeText(this, "Allow installs from Dial on the next screen. Android will then ask you to confirm the update.", Toast.LENGTH_LONG).show()
            // If the settings screen cannot be opened, the pending state is cleared so that a
            // later resume does nothing.
            val opened = runCatching {
                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            }.isSuccess
            if (!opened) {
                waitingForInstallPermission = false
                pendingUpdateInstall = null
                Toast.makeText(this, "Open Android Settings and allow Dial to install apps, then check again.", Toast.LENGTH_LONG).show()
            }
            return
        }
        launchVerifiedDialInstaller(apkFile, update)
    }

    private fun launchVerifiedDialInstaller(apkFile: File, update: DialAppUpdate) {
        val archive = packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
        val valid = apkFile.isFile && archive != null && archive.packageName == packageName &&
            archiveVersionCode(archive) == update.versionCode.toLong() &&
            archive.versionName == update.versionName
        if (!valid) {
            Toast.makeText(this, "This update could not be verified. Check for updates again.", Toast.LENGTH_LONG).show()
            return
        }
        val opened = runCatching {
            // FileProvider.getUriForFile throws unless this authority matches a provider declared
            // for the app, and runCatching turns that into the failure toast. The content URI plus
            // the read grant let the installer read the private file.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
        }.isSuccess
        if (!opened) {
            Toast.makeText(this, "Android could not open the installer. Please try the update again.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * From API P, longVersionCode combines the major and minor version codes. Older versions only
     * have the int versionCode, which is widened here so both compare against
     * update.versionCode.toLong().
     */
    private fun archiveVersionCode(info: PackageInfo): Long {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.longVersionCode
        }
        @Suppress("DEPRECATION")
        return info.versionCode.toLong()
    }

    /**
     * Only one recognizer is kept. It is destroyed before a new one is created, and again in
     * onDestroy.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    private var recognitionCallback: ((String?) -> Unit)? = null
    private var waitingForMicrophonePermission = false

    /**
     * Reports null at once when on-device recognition is unavailable, either below API S or with
     * no on-device service. Without microphone permission, it stores the callback and requests the
     * permission, and onRequestPermissionsResult continues or reports null.
     */
    private fun startPostCallRecognition(callback: (String?) -> Unit) {
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            !SpeechRecognizer.isOnDeviceRecognitionAvailable(this)
        ) {
            callback(null)
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            recognitionCallback = callback
            waitingForMicrophonePermission = true
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                REQUEST_RECORD_AUDIO,
            )
            return
        }
        beginOnDeviceRecognition(callback)
    }

    private fun beginOnDeviceRecognition(callback: (String?) -> Unit) {
        recognitionCallback = callback
        // Any exception while creating or starting the recognizer is reported to the callback as
        // null.
        runCatching {
            speechRecognizer?.destroy()
            val createdRecognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(this)
            createdRecognizer.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) = Unit
                override fun onBeginningOfSpeech() = Unit
                override fun onRmsChanged(rmsdB: Float) = Unit
                override fun onBufferReceived(buffer: ByteArray?) = Unit
                override fun onEndOfSpeech() = Unit
                override fun onPartialResults(partialResults: Bundle?) = Unit
                override fun onEvent(eventType: Int, params: Bundle?) = Unit
                override fun onError(error: Int) {
                    recognitionCallback?.invoke(null)
                    recognitionCallback = null
                }
                // Takes only the first hypothesis, capped at 240 characters. A missing bundle or
                // an empty list yields null.
                override fun onResults(results: Bundle?) {
                    val transcript = results
                        ?.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()
                        ?.take(240)
                    recognitionCallback?.invoke(transcript)
                    recognitionCallback = null
                }
            })
            // Free-form model, one result, no partial results, offline preferred, with the fixed
            // language tag "hi-IN".
            val intent = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(
                    android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                )
                putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "hi-IN")
                putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                putExtra(android.speech.RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            }
            createdRecognizer.startListening(intent)
            // Caps listening at SPEECH_WINDOW_MS, which is 8 seconds. runCatching covers a
            // recognizer that was already destroyed by a newer session or by onDestroy.
            window.decorView.postDelayed(
                { runCatching { createdRecognizer.stopListening() } },
                SPEECH_WINDOW_MS,
            )
            speechRecognizer = createdRecognizer
        }.onFailure {
            recognitionCallback?.invoke(null)
            recognitionCallback = null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Acts only on its own request code while a request is outstanding. Only RECORD_AUDIO was
        // requested, so the first grant result is the microphone's. An empty array, as with a
        // cancelled request, counts as a denial.
        if (requestCode == REQUEST_RECORD_AUDIO && waitingForMicrophonePermission) {
            waitingForMicrophonePermission = false
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                recognitionCallback?.let(::beginOnDeviceRecognition)
            } else {
                recognitionCallback?.invoke(null)
                recognitionCallback = null
            }
        }
    }

    override fun onDestroy() {
        // Releases the recognizer, interrupts any running call-log check and drops posted results,
        // so nothing touches state after destroy.
        speechRecognizer?.destroy()
        speechRecognizer = null
        callReturnVerifier.shutdownNow()
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        /**
         * Extra keys that acceptLaunchIntent reads to open an SMS thread or prefill an address and
         * body.
         */
        const val EXTRA_OPEN_SMS_THREAD = "in.drarivo.dial.extra.SMS_THREAD"
        const val EXTRA_SMS_ADDRESS = "in.drarivo.dial.extra.SMS_ADDRESS"
        const val EXTRA_SMS_BODY = "in.drarivo.dial.extra.SMS_BODY"
        /**
         * Request code matched in onRequestPermissionsResult to recognise the microphone request.
         */
        private const val REQUEST_RECORD_AUDIO = 2_202
        private const val SPEECH_WINDOW_MS = 8_000L
    }
}
