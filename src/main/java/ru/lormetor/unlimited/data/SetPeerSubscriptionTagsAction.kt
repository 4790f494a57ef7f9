/*
 * Saves a trimmed tag line on the peer's contact row; when the peer is a group, the same line is
 * written to the group row and its catalog listing is resynced.
 */
package ru.lormetor.unlimited.data

internal class SetPeerSubscriptionTagsAction(
    private val repository: MessengerRepository,
    private val peerHex: String,
    private val tags: String,
) {
    suspend fun execute() {
        val p = MessengerRepository.normPub(peerHex)
        val line = tags.trim()
        repository.db.contacts().updateTags(p, line)
        if (!MessengerRepository.isGroupPeer(p)) return
        repository.db.groupChat().updateGroupTags(p, line)
        repository.syncListedGroupToPublicCatalog(p)
    }
}
