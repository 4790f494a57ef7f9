/*
 * Builds an invite link for a stored group by packing its token, symmetric key, title, channel
 * flag, lowercased owner key and tags into a version 1 payload. It returns null for an unknown
 * group.
 */
package ru.lormetor.unlimited.data

import android.net.Uri

import java.util.Locale

internal suspend fun MessengerRepository.buildGroupInviteUriInternal(groupId: String): Uri? {
    val gid = MessengerRepository.normPub(groupId)
    val g = db.groupChat().getGroup(gid) ?: return null
    return GroupInviteCodec.buildInviteUri(
        GroupInviteCodec.InvitePayload(
            v = 1,
            groupId = gid,
            inviteToken = g.inviteToken,
            symKey = g.symKey,
            title = g.title,
            isChannel = g.isChannel,
            ownerPubHex = g.ownerPubHex.lowercase(Locale.US),
            tags = g.tags
        )
    )
}
