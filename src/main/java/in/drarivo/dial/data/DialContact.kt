/*
 * Immutable contact record: identity, contact details, enquiry, status, optional callback time and
 * note.
 */
package `in`.drarivo.dial.data

data class DialContact(
    val id: String,
    val name: String,
    val phone: String,
    val email: String,
    val company: String,
    val enquiry: String,
    val status: String,
    val callbackAt: String?,
    val callbackNote: String,
)
