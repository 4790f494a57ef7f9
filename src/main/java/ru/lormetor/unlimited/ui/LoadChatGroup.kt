/*
 * Fetches the stored chat group for an id from the repository, possibly null.
 */
package ru.lormetor.unlimited.ui

import ru.lormetor.unlimited.data.ChatGroupEntity
import ru.lormetor.unlimited.data.MessengerRepository

suspend fun loadChatGroup(repo: MessengerRepository, groupId: String): ChatGroupEntity? =
    repo.getChatGroup(groupId)
