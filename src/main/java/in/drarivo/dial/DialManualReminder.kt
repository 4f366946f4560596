/*
 * Plain value holding one reminder's id, contact name, phone number and trigger time.
 */
package `in`.drarivo.dial

data class DialManualReminder(
    val id: String,
    val name: String,
    val phone: String,
    val atMillis: Long,
)
