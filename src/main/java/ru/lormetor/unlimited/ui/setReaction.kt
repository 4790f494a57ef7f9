/*
 * Sets an emoji reaction on a message through the imported repository extension; exceptions are
 * caught and dropped, so callers see no failure.
 */
package ru.lormetor.unlimited.ui

import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.data.setReaction

internal suspend fun setReaction(
    repo: MessengerRepository,
    peer: String,
    target: MessageEntity,
    reaction: String,
) {
    runCatching {
        repo.setReaction(peerHex = peer, messageId = target.id, emoji = reaction)
    }
}
