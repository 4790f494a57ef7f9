package ru.lormetor.unlimited.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun myGroupRole(
    repository: MessengerRepository,
    groupId: String,
): String? = withContext(Dispatchers.IO) {
    val gid = MessengerRepository.normPub(groupId)
    val self = repository.identity.publicKeyHex.trim().lowercase()
    repository.db.groupChat().getMember(gid, self)?.role
}
