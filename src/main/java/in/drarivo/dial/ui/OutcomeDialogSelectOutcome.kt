/*
 * A click action that reports the pair's first string to onOutcome.
 */
package `in`.drarivo.dial.ui

internal class OutcomeDialogSelectOutcome(private val onOutcome: (String) -> Unit, private val item: Pair<String, String>) : () -> Unit {
    override fun invoke() = onOutcome(item.first)
}
