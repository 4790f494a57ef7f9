/*
 * Lists or unlists a group in the public catalog hub and mirrors the choice in the local group
 * row. Checks run in order, and each miss returns Result.failure instead of throwing: the id must
 * be a group peer, the user must have manage rights, the group must be stored, a hub URL must be
 * set and an invite URI must build.
 */
package ru.lormetor.unlimited.data

import ru.lormetor.unlimited.R

internal class SetGroupCatalogListedAction(
    private val repository: MessengerRepository,
    private val groupId: String,
    private val listed: Boolean,
) {
    suspend fun execute(): Result<Unit> {
        val gid = MessengerRepository.normPub(groupId)
        if (!MessengerRepository.isGroupPeer(gid)) return Result.failure(IllegalStateException("not group"))
        if (!repository.groupSelfCanManage(gid)) return Result.failure(IllegalStateException("denied"))
        val g = repository.db.groupChat().getGroup(gid) ?: return Result.failure(IllegalStateException("missing"))
        // Surrounding whitespace and trailing slashes are removed, so a blank setting ends up
        // empty and is rejected on the next line.
        val base = repository.publicCatalogHubBaseUrlEffective.trim().trimEnd('/')
        if (base.isEmpty()) return Result.failure(IllegalStateException(repository.app.getString(R.string.public_catalog_url_required)))
        val invite = repository.buildGroupInviteUri(gid) ?: return Result.failure(IllegalStateException("invite"))
        val inviteStr = invite.toString()
        if (listed) {
            // A blank stored title is published under the default group title string.
            val title = g.title.trim().ifBlank { repository.app.getString(R.string.group_default_title) }
            val r = RoomCatalogClient.publish(
                base,
                gid,
                title,
                g.description,
                g.tags,
                g.isChannel,
                inviteStr,
            )
            // On a hub failure, that Result is returned as is and the local listed flag stays
            // unchanged.
            if (r.isFailure) return r
            repository.db.groupChat().setCatalogListed(gid, true)
            return Result.success(Unit)
        }
        // Unlisting is best-effort: the local flag is cleared even if the hub call fails.
        runCatching { RoomCatalogClient.unpublish(base, gid) }
        repository.db.groupChat().setCatalogListed(gid, false)
        return Result.success(Unit)
    }
}
