/*
 * Turns a per-message content-type lambda into the index-based form that lazy grids take.
 */
package ru.lormetor.unlimited.ui

import ru.lormetor.unlimited.data.MessageEntity

internal class GalleryItemContentType(
    private val contentType: (MessageEntity) -> Any?,
    private val imageMessages: List<MessageEntity>
) : (Int) -> Any? {

    /**
     * The index must be within imageMessages.
     */
    override fun invoke(index: Int): Any? = contentType(imageMessages[index])
}
