/*
 * Asks the repository whether the current user may post in the chat peerId.
 */
package ru.lormetor.unlimited.ui

import ru.lormetor.unlimited.data.MessengerRepository

internal suspend fun checkCanPost(repo: MessengerRepository, peerId: String): Boolean =
    repo.canSelfPostInChat(peerId)
