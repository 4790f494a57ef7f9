package ru.lormetor.unlimited.ui

internal class ChatMessageItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The item is read, but no content type is assigned.
        items[i]
        // Every index gets a null content type, but an out-of-range index still throws.
        return null
    }
}
