/*
 * Holds a contact with its phone numbers, an optional photo URI and a favorite flag.
 */
package `in`.drarivo.dial.data.phone

data class PhoneContact(
    val id: Long,
    val displayName: String,
    val phoneNumbers: List<String>,
    val photoUri: String?,
    val isFavorite: Boolean,
)
