/*
 * Holds one SMS message within a thread, with its direction and delivery state.
 */
package `in`.drarivo.dial.data.phone

data class SmsMessage(
    val id: Long,
    val threadId: Long,
    val address: String,
    val body: String,
    val dateMillis: Long,
    val isIncoming: Boolean,
    val deliveryState: SmsDeliveryState
)
