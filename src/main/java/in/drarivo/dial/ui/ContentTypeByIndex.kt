package `in`.drarivo.dial.ui

// Resolves the lazy-list content type for the item at the given index.
class ContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; callers pass indices within
     * range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
