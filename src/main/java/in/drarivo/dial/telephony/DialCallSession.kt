/*
 * Holds the one tracked call as Compose state, so readers of these properties see each change.
 * attach starts tracking a call, update takes its later states, and detach ends tracking. update
 * and detach ignore any call that is not the tracked one. detach turns a call that reached active
 * or holding into a completion, then resets every field for the next call.
 */
package `in`.drarivo.dial.telephony

import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.VideoProfile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant

object DialCallSession {
  var service: InCallService? = null
    private set

  var activeCall by mutableStateOf<Call?>(null)
    private set
  var callState by mutableStateOf(Call.STATE_DISCONNECTED)
    private set
  var isMuted by mutableStateOf(false)
    private set
  var isSpeaker by mutableStateOf(false)
    private set
  var isHeld by mutableStateOf(false)
    private set
  /**
   * Bumped once for each connected call, even when detach returns no completion because the number
   * is blank.
   */
  var completedCallSequence by mutableStateOf(0)
    private set

  private var activeCallWasConnected = false
  private var connectedAtMillis: Long? = null
  private var activeCallNumber = ""
  private var activeCallDirection = "outgoing"

  fun attach(service: InCallService, call: Call) {
    this.service = service
    activeCall = call
    callState = call.state
    isHeld = call.state == Call.STATE_HOLDING
    activeCallWasConnected = call.state == Call.STATE_ACTIVE || call.state == Call.STATE_HOLDING
    connectedAtMillis = if (activeCallWasConnected) System.currentTimeMillis() else null
    activeCallNumber = call.details.handle?.schemeSpecificPart.orEmpty()
    // A call first seen ringing is incoming. Any other starting state counts as outgoing.
    activeCallDirection = if (call.state == Call.STATE_RINGING) "incoming" else "outgoing"
  }

  fun update(call: Call, state: Int) {
    if (activeCall != call) return
    callState = state
    isHeld = state == Call.STATE_HOLDING
    call.details.handle?.schemeSpecificPart
      ?.takeIf { it.isNotBlank() }
      ?.let { activeCallNumber = it }
    if (state == Call.STATE_RINGING && !activeCallWasConnected) {
      activeCallDirection = "incoming"
    }
    if (state == Call.STATE_ACTIVE || state == Call.STATE_HOLDING) {
      activeCallWasConnected = true
      // Only the first connection sets the start time, so a hold and unhold cycle does not restart
      // the duration.
      if (connectedAtMillis == null) connectedAtMillis = System.currentTimeMillis()
    }
  }

  fun applyMuteSetting(value: Boolean) {
    service?.setMuted(value)
    isMuted = value
  }

  fun applySpeakerSetting(value: Boolean) {
    // Turning the speaker off always selects the earpiece route.
    service?.setAudioRoute(if (value) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_EARPIECE)
    isSpeaker = value
  }

  fun toggleHold() {
    val call = activeCall ?: return
    // The action is chosen from the last reported state. isHeld changes only when update later
    // reports the new state.
    if (callState == Call.STATE_HOLDING) {
      call.unhold()
    } else {
      call.hold()
    }
  }

  fun answer() {
    activeCall?.answer(VideoProfile.STATE_AUDIO_ONLY)
  }

  fun reject() {
    activeCall?.reject(false, null)
  }

  fun end() {
    activeCall?.disconnect()
  }

  fun detach(call: Call): DialCallCompletion? {
    if (activeCall != call) return null

    val endedAt = System.currentTimeMillis()
    val completion = if (activeCallWasConnected) {
      completedCallSequence += 1
      val phoneNumber = call.details.handle?.schemeSpecificPart
        ?.takeIf { it.isNotBlank() } ?: activeCallNumber
      val durationSeconds = connectedAtMillis
        ?.let { ((endedAt - it) / 1_000L).toInt() }
        ?: 0
      phoneNumber.takeIf { it.isNotBlank() }?.let {
        DialCallCompletionStore.create(
          phoneNumber = it,
          direction = activeCallDirection,
          durationSeconds = durationSeconds,
          calledAt = Instant.ofEpochMilli(connectedAtMillis ?: endedAt).toString()
        )
      }
    } else {
      null
    }

    activeCall = null
    callState = Call.STATE_DISCONNECTED
    // The mute and speaker flags are reset locally without calling the service.
    isMuted = false
    isSpeaker = false
    isHeld = false
    activeCallWasConnected = false
    connectedAtMillis = null
    activeCallNumber = ""
    activeCallDirection = "outgoing"
    return completion
  }

  fun onServiceDestroyed(service: InCallService) {
    if (this.service == service) {
      this.service = null
    }
  }
}
