/*
 * Trims and stores a new group description, then resyncs the group's public catalog entry;
 * non-group ids and users without manage rights are ignored silently.
 */
package ru.lormetor.unlimited.data

internal class SetGroupDescriptionAction(
    private val repository: MessengerRepository,
    private val groupId: String,
    private val description: String,
) {
    suspend fun execute() {
        val gid = MessengerRepository.normPub(groupId)
        if (!MessengerRepository.isGroupPeer(gid)) return
        if (!repository.groupSelfCanManage(gid)) return
        repository.db.groupChat().updateGroupDescription(gid, description.trim())
        repository.syncListedGroupToPublicCatalog(gid)
    }
}
