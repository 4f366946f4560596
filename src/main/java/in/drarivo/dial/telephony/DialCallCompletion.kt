/*
 * Plain value holding one connected call's number, direction, duration in seconds and start time.
 */
package `in`.drarivo.dial.telephony

data class DialCallCompletion(
    val id: String,
    val phoneNumber: String,
    val direction: String,
    val durationSeconds: Int,
    val calledAt: String
)
