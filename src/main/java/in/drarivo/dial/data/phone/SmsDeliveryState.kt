/*
 * Lists the four delivery states an SMS can have: received, queued, sent or failed.
 */
package `in`.drarivo.dial.data.phone

enum class SmsDeliveryState {
    RECEIVED,
    QUEUED,
    SENT,
    FAILED
}
