/*
 * Draws edge to edge over transparent system bars. Every call value and action comes from
 * DialCallSession: the composition reads its active call, state, mute, speaker and hold values,
 * and sends each button to the matching session method. The activity finishes itself once the
 * session has no call and reports a disconnected state.
 */
package `in`.drarivo.dial.ui

import android.graphics.Color
import android.os.Bundle
import android.telecom.Call
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.core.view.WindowCompat
import `in`.drarivo.dial.telephony.DialCallSession

/**
 * Active call UI. Shows above the lock screen and turns the screen on.
 */
class InCallActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars; together with the transparent bar colors
        // below, this gives the edge-to-edge layout.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // ANDs with the inverse of both light-bar flags, clearing only those two so bar icons draw
        // light, while all other visibility flags are kept.
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility and
                (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
        // The contrast scrim setting exists only from API 29; turning it off keeps the navigation
        // bar fully transparent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        // API 27 added activity methods for lock-screen display and screen wake; older releases
        // fall back to the deprecated window flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        setContent {
            DialTheme {
                val call = DialCallSession.activeCall
                val callState = DialCallSession.callState
                // Nothing left to show once the call is gone and disconnected
                if (call == null && callState == Call.STATE_DISCONNECTED) {
                    // Keyed on Unit, so finish() is launched once while this branch stays in the
                    // composition.
                    LaunchedEffect(Unit) { finish() }
                }
                InCallScreen(
                    call = call,
                    callState = callState,
                    muted = DialCallSession.isMuted,
                    speaker = DialCallSession.isSpeaker,
                    held = DialCallSession.isHeld,
                    onAnswer = { DialCallSession.answer() },
                    onReject = { DialCallSession.reject() },
                    onEnd = { DialCallSession.end() },
                    onMute = { DialCallSession.applyMuteSetting(!DialCallSession.isMuted) },
                    onSpeaker = { DialCallSession.applySpeakerSetting(!DialCallSession.isSpeaker) },
                    onHold = { DialCallSession.toggleHold() },
                )
            }
        }
    }
}
