/*
 * Joins the group described by an invite URI on the IO dispatcher and reports problems as a failed
 * Result instead of throwing. If the group is already stored, the invite must carry the same token
 * and symmetric key. Otherwise the group is created from the invite. The local identity is then
 * added as a member, and a contact row for the group is written so it appears as a conversation.
 */
package ru.lormetor.unlimited.data

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lormetor.unlimited.R

internal suspend fun MessengerRepository.joinGroupFromInviteUri(uri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
    val p = GroupInviteCodec.parseInviteUri(uri) ?: return@withContext Result.failure(IllegalArgumentException("invite"))
    val self = identity.publicKeyHex.trim().lowercase()
    val existing = db.groupChat().getGroup(p.groupId)
    if (existing != null) {
        // A token or key mismatch rejects the invite before anything is written, so stored groups
        // are never overwritten by a different invite.
        if (existing.inviteToken != p.inviteToken) return@withContext Result.failure(IllegalStateException("token"))
        if (!existing.symKey.contentEquals(p.symKey)) return@withContext Result.failure(IllegalStateException("key"))
    } else {
        db.groupChat().upsertGroup(
            ChatGroupEntity(
                id = p.groupId,
                title = p.title,
                isChannel = p.isChannel,
                inviteToken = p.inviteToken,
                symKey = p.symKey,
                tags = p.tags,
                description = "",
                ownerPubHex = p.ownerPubHex,
                createdAt = System.currentTimeMillis(),
            ),
        )
    }
    // The group is re-read so the later steps use the stored row, whether it existed before or was
    // just inserted.
    val gNow = db.groupChat().getGroup(p.groupId) ?: return@withContext Result.failure(IllegalStateException("group"))
    val mem = db.groupChat().getMember(p.groupId, self)
    if (mem == null) {
        val memberHexes = db.groupChat().memberPubHexes(p.groupId)
        // The limit counts members before self is added, so with 50 members a newcomer gets
        // "full"; someone already a member skips this check.
        if (memberHexes.size >= 50) return@withContext Result.failure(IllegalStateException("full"))
        // Channels give joiners the reader role, and other groups give the member role.
        val role = if (gNow.isChannel) GroupRoles.READER else GroupRoles.MEMBER
        db.groupChat().upsertMember(
            GroupMemberEntity(p.groupId, self, role, System.currentTimeMillis()),
        )
    }
    // A freshly added member always (re)writes the group contact; an existing member only creates it when missing.
    if (mem == null || db.contacts().getByHex(p.groupId) == null) {
        db.contacts().upsert(
            ContactEntity(
                publicKeyHex = p.groupId,
                displayName = gNow.title.ifBlank { app.getString(R.string.group_default_title) },
                conversationKind = "group",
                tags = gNow.tags,
                groupIsChannel = gNow.isChannel,
                notifHidePreview = gNow.isChannel,
                notifSilent = gNow.isChannel,
            ),
        )
    }
    Result.success(Unit)
}
