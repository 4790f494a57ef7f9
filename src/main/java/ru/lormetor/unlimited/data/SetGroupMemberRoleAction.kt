/*
 * Changes a group member's role only when the local user, found by their lowercased public key, is
 * an owner or admin in that group; every refused case returns silently without an error.
 */
package ru.lormetor.unlimited.data

internal class SetGroupMemberRoleAction(
    private val repository: MessengerRepository,
    private val groupId: String,
    private val memberPubHex: String,
    private val newRole: String,
) {
    suspend fun execute() {
        val gid = MessengerRepository.normPub(groupId)
        val m = MessengerRepository.normPub(memberPubHex)
        val self = repository.identity.publicKeyHex.trim().lowercase()
        val me = repository.db.groupChat().getMember(gid, self)
        // Only owners and admins may change roles; the owner role can be neither taken nor granted.
        if (me?.role != GroupRoles.OWNER && me?.role != GroupRoles.ADMIN) return
        // A target that is not a member of this group is ignored.
        val target = repository.db.groupChat().getMember(gid, m) ?: return
        if (target.role == GroupRoles.OWNER) return
        if (newRole == GroupRoles.OWNER) return
        // Apart from the owner check, newRole is stored exactly as given.
        repository.db.groupChat().updateMemberRole(gid, m, newRole)
    }
}
