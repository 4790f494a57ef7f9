/*
 * Turns an index and its item into a key via key.
 */
package ru.lormetor.unlimited.ui

internal class ChatMessageItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
