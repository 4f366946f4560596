/*
 * Reads phone-number rows from the Android contacts provider, optionally filtered by a substring
 * of name or number, and folds them into one PhoneContact per contact ID. Rows arrive sorted by
 * localized display name. Each new ID creates a MutableContact from that row's name, photo and
 * starred flag, and every non-blank number is appended to it. The records then become PhoneContact
 * values, with duplicate numbers removed and starred contacts placed first.
 */
package `in`.drarivo.dial.data.phone

import android.content.Context
import android.provider.ContactsContract

class PhoneContactsRepository(context: Context) {
    private val resolver = context.applicationContext.contentResolver

    fun loadContacts(query: String = ""): List<PhoneContact> {
        val trimmedQuery = query.trim()

        // A blank or whitespace-only query means no filter, so selection and arguments are both
        // null and every phone row is returned.
        val selection = if (trimmedQuery.isBlank()) {
            null
        } else {
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ? OR ${ContactsContract.CommonDataKinds.Phone.NUMBER} LIKE ?"
        }
        val selectionArgs = if (trimmedQuery.isBlank()) {
            null
        } else {
            // The same wildcard pattern is bound to both placeholders; for example, query " ann "
            // becomes "%ann%", matching any name or number containing it.
            arrayOf("%$trimmedQuery%", "%$trimmedQuery%")
        }

        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
            ContactsContract.CommonDataKinds.Phone.STARRED
        )

        // Keyed by contact ID, and insertion order follows the provider's name order until the
        // final sort reorders it.
        val contactsById = linkedMapOf<Long, MutableContact>()

        try {
            resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE LOCALIZED ASC"
            )?.use { cursor ->
                val contactIdColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
                val nameColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val numberColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val photoColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)
                val favoriteColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.STARRED)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(contactIdColumn)
                    // A contact with several numbers yields several rows, so only the first row
                    // seen for an ID sets name, photo and favorite.
                    val record = contactsById.getOrPut(id) {
                        MutableContact(
                            id = id,
                            name = cursor.getString(nameColumn)?.trim().orEmpty().ifBlank { "Unknown contact" },
                            photo = cursor.getString(photoColumn),
                            favorite = cursor.getInt(favoriteColumn) == 1
                        )
                    }

                    // Null or blank numbers are dropped; the rest are trimmed and appended to the
                    // contact's list.
                    cursor.getString(numberColumn)
                        ?.trim()
                        ?.takeIf { it.isNotBlank() }
                        ?.let(record.numbers::add)
                }
            }
        } catch (_: SecurityException) {
            // Without contacts permission the query throws, and an empty list is returned rather
            // than partial results.
            return emptyList()
        }

        // Starred contacts sort first, then by lowercase name; for example, starred "zed" precedes
        // unstarred "Amy".
        return contactsById.values
            .map {
                // distinct() removes exact duplicates only, so "555 1234" and "5551234" both stay.
                PhoneContact(
                    id = it.id,
                    displayName = it.name,
                    phoneNumbers = it.numbers.distinct(),
                    photoUri = it.photo,
                    isFavorite = it.favorite
                )
            }
            .sortedWith(
                compareByDescending<PhoneContact> { it.isFavorite }
                    .thenBy { it.displayName.lowercase() }
            )
    }

    /**
     * Mutable accumulator used while grouping rows; numbers grows as further rows for the same ID
     * arrive.
     */
    private data class MutableContact(
        val id: Long,
        val name: String,
        val photo: String?,
        val favorite: Boolean,
        val numbers: MutableList<String> = mutableListOf()
    )
}
