/*
 * Holds one SMS thread's summary: address, optional contact name, snippet, time and message
 * counts.
 */
package `in`.drarivo.dial.data.phone

data class SmsConversation(
    val threadId: Long,
    val address: String,
    val contactName: String?,
    val snippet: String,
    val dateMillis: Long,
    val unreadCount: Int,
    val messageCount: Int
)
