package ru.lormetor.unlimited.ui

// Maps a lazy list index to the content type of the item at that index.
internal class GlobalSearchItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; the lazy list only asks for indices below items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
