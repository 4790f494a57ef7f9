package ru.lormetor.unlimited.data

/**
 * Проверяет роль текущего устройства в локальной группе.
 * Для личных диалогов всегда true.
 */
suspend fun MessengerRepository.groupSelfCanPost(groupId: String): Boolean {
    if (!MessengerRepository.isGroupPeer(groupId)) return true
    val gid = MessengerRepository.normPub(groupId)
    // Without a local group record or a member row for this device, posting is refused.
    val chat = db.groupChat().getGroup(gid) ?: return false
    val selfPub = identity.publicKeyHex.trim().lowercase()
    val row = db.groupChat().getMember(gid, selfPub) ?: return false
    return GroupRoles.canPost(chat.isChannel, row.role)
}
