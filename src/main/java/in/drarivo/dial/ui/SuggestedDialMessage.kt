/*
 * Pairs a DialContact with a text body as one immutable value.
 */
package `in`.drarivo.dial.ui

import `in`.drarivo.dial.data.DialContact

internal data class SuggestedDialMessage(
    val contact: DialContact,
    val body: String,
)
