/*
 * Result pair: outcome label plus optional ISO instant callback time.
 */
package `in`.drarivo.dial.callback

internal data class ParsedCallOutcome(
    val outcome: String,
    val callbackAt: String?,
)
