package `in`.drarivo.dial.ui

/**
 * Returns null for every item, so all items share one content type.
 */
private object ContactDefaultContentTypeOther : (Any) -> Any? {
    override fun invoke(item: Any): Nothing? = null
}
