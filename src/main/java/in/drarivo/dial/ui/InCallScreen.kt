/*
 * Draws a full-screen in-call view for a telecom Call with Jetpack Compose, showing status, the
 * remote number and a running timer, then either Answer and Decline buttons while ringing or
 * speaker, keypad and mute controls with an end button. The caller owns call control: mute and
 * speaker flags come in as parameters, and those buttons, like answer, decline and end, report
 * back through callbacks. Only keypad visibility and the connection timestamp are held here, and
 * both are keyed to the Call object. Keypad keys send DTMF tones straight to the Call, and
 * formatElapsed turns the ticked second count into a clock string.
 */
package `in`.drarivo.dial.ui

import android.os.Handler
import android.os.Looper
import android.telecom.Call
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Call as CallIcon
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Built once at file level, so every composition reuses the same brush instead of allocating one
 * per recomposition.
 */
private val callGradient = Brush.linearGradient(
    listOf(Color(0xFF252946), Color(0xFF354765), Color(0xFF0B554A))
)

@Composable
fun InCallScreen(call: Call?, callState: Int, muted: Boolean, speaker: Boolean, held: Boolean,
                 onAnswer: () -> Unit, onReject: () -> Unit, onEnd: () -> Unit, onMute: () -> Unit, onSpeaker: () -> Unit, onHold: () -> Unit = {}) {
    // Takes the handle's scheme-specific part, so "tel:5551234" gives "5551234"; a null call,
    // details or handle gives an empty string, which is later shown as "Unknown caller".
    val remote = call?.details?.handle?.schemeSpecificPart.orEmpty()
    // Holding counts as active so the timer keeps running and stays visible while the call is on
    // hold.
    val active = callState == Call.STATE_ACTIVE || callState == Call.STATE_HOLDING
    val incoming = callState == Call.STATE_RINGING
    // Keying remember on call resets the keypad and the connection time whenever a different Call
    // object arrives, so each new call starts with the keypad closed and the timer at zero.
    var showKeypad by remember(call) { mutableStateOf(false) }
    var connectedAt by remember(call) { mutableStateOf<Long?>(null) }
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    val status = when (callState) {
        Call.STATE_RINGING -> "Incoming call"
        Call.STATE_ACTIVE -> "Connected"
        Call.STATE_HOLDING -> "On hold"
        Call.STATE_DIALING, Call.STATE_CONNECTING -> "Calling mobile…"
        Call.STATE_DISCONNECTED -> "Call ended"
        else -> "Dial"
    }

    // Ticks the elapsed-time clock once a second while the call is active or held
    LaunchedEffect(callState, call) {
        // Only set on the first active or holding state; moving between active and holding
        // relaunches this effect, but connectedAt is already set, so the timer does not restart.
        if (active && connectedAt == null) connectedAt = System.currentTimeMillis()
        // active is fixed for this launch, so the loop only ends when a change of callState or
        // call cancels the effect, which takes effect at delay.
        while (active) {
            now = System.currentTimeMillis(); delay(1000)
        }
    }
    // now starts from before connectedAt is set, so the difference is negative until the first
    // tick and is clamped to 0; for example connectedAt 1000 and now 66000 give 65 seconds.
    val elapsed = connectedAt?.let { ((now - it).coerceAtLeast(0)) / 1000 } ?: 0L
    Box(Modifier.fillMaxSize().background(callGradient), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars).padding(horizontal = 28.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(status, color = Color.White.copy(.67f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(remote.ifBlank { "Unknown caller" }, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            if (active) Text(formatElapsed(elapsed), color = Color.White.copy(.82f), fontSize = 15.sp)
        }

        // The keypad never shows while ringing, even if showKeypad is still true; otherwise the
        // weighted Box takes the middle space and pushes the controls to the bottom.
        if (showKeypad && !incoming) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                listOf(listOf("1","2","3"), listOf("4","5","6"), listOf("7","8","9"), listOf("*","0","#")).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                        // A null icon makes GlassControl draw the digit itself as text, and keys
                        // are never drawn selected.
                        row.forEach { key -> GlassControl(null, key, false, {
                            // Play the DTMF tone briefly, then stop it on the main thread
                            key.firstOrNull()?.let { ch -> call?.playDtmfTone(ch); Handler(Looper.getMainLooper()).postDelayed({ runCatching { call?.stopDtmfTone() } }, 140) }
                        }) }
                    }
                }
            }
        } else Box(Modifier.weight(1f))

        if (incoming) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                // buttonColor replaces the translucent background, so these buttons keep a solid
                // red or green.
                GlassControl(Icons.Default.CallEnd, "Decline", false, onReject, tint = Color.White, buttonColor = Color(0xFFE53935))
                GlassControl(Icons.Default.CallIcon, "Answer", false, onAnswer, tint = Color.White, buttonColor = Color(0xFF31B956))
            }
        } else {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(24.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    GlassControl(Icons.Default.VolumeUp, "Speaker", speaker, onSpeaker)
                    // Only flips local state; no callback reaches the caller.
                    GlassControl(Icons.Default.Dialpad, "Keypad", showKeypad, { showKeypad = !showKeypad })
                    GlassControl(if (muted) Icons.Default.MicOff else Icons.Default.Mic, "Microphone", muted, onMute)
                }
                IconButton(onClick = onEnd, modifier = Modifier.size(78.dp).clip(CircleShape).background(Color(0xFFE51E22))) {
                    Icon(Icons.Default.CallEnd, null, Modifier.size(38.dp), tint = Color.White)
                }
            }
        }
    }
    }
}

/**
 * Draws a 76dp circle whose background is buttonColor when one is given, otherwise white at 34%
 * alpha when selected and 13% when not. With an icon, the label becomes its content description
 * and tint applies; without one, the label is drawn as white text and tint is ignored.
 */
@Composable
private fun GlassControl(icon: ImageVector?, label: String, selected: Boolean, onClick: () -> Unit, tint: Color = Color.White, buttonColor: Color? = null) {
    IconButton(onClick, modifier = Modifier.size(76.dp).clip(CircleShape).background(buttonColor ?: Color.White.copy(if (selected) .34f else .13f))) {
        if (icon != null) Icon(icon, label, Modifier.size(31.dp), tint = tint) else Text(label, color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Splits seconds into hours, minutes and seconds; 3725 becomes "1:02:05" and 65 becomes "01:05",
 * with hours unpadded and shown only when above zero.
 */
private fun formatElapsed(seconds: Long): String {
    val h = seconds / 3600; val m = (seconds % 3600) / 60; val s = seconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}
