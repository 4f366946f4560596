/*
 * Immutable call record: ids, outcome, notes and call time as strings.
 */
package `in`.drarivo.dial.data

data class DialCall(
    val id: String,
    val contactId: String,
    val outcome: String,
    val notes: String,
    val calledAt: String,
)
