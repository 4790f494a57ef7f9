package ru.lormetor.unlimited.data

import android.net.Uri

import java.util.Locale

internal suspend fun MessengerRepository.buildGroupInviteUriInternal(groupId: String): Uri? {
    // The group id is normalized like a public key, so it matches the stored group id.
    val gid = MessengerRepository.normPub(groupId)
    val g = db.groupChat().getGroup(gid) ?: return null
    // Returns null when the group is unknown, so callers must handle the missing link.
    return GroupInviteCodec.buildInviteUri(
        GroupInviteCodec.InvitePayload(
            1,
            gid,
            g.inviteToken,
            g.symKey,
            /** Имя группы */
            g.title,
            /** Канал/группа */
            g.isChannel,
            /** Владелец */
            g.ownerPubHex.lowercase(Locale.US),
            /** Теги для ссылки */
            g.tags
        )
    )
}
