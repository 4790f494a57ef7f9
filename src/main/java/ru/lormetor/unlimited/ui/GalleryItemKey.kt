/*
 * Maps a grid index to its message's key, so lazy items keep their identity.
 */
package ru.lormetor.unlimited.ui

import ru.lormetor.unlimited.data.MessageEntity

internal class GalleryItemKey(
    private val key: (MessageEntity) -> Any,
    private val imageMessages: List<MessageEntity>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(imageMessages[index])
}
