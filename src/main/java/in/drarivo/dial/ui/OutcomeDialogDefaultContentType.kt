package `in`.drarivo.dial.ui

// Default content type for list items: every item maps to null.
internal object OutcomeDialogDefaultContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means this can only ever return null.
     */
    override fun invoke(item: Any?) = null
}
