/*
 * Builds a click callback that opens the given image message by its id.
 */
package ru.lormetor.unlimited.ui

import ru.lormetor.unlimited.data.MessageEntity

internal fun OpenImageMessageAction(onOpenImageMessage: (String) -> Unit, msg: MessageEntity): () -> Unit =
    { onOpenImageMessage(msg.id) }
