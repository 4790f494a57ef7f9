/*
 * Flips a message's pinned state: a pinnedAt of 0 requests pinning, any other value requests
 * unpinning, and failures are dropped.
 */
package ru.lormetor.unlimited.ui

import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessengerRepository

internal suspend fun toggleMessagePinned(
    repo: MessengerRepository,
    peer: String,
    target: MessageEntity,
) {
    runCatching {
        repo.setMessagePinned(
            peerHex = peer,
            messageId = target.id,
            pinned = target.pinnedAt == 0L,
        )
    }
}
