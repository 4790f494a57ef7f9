/*
 * Leaves a group on this device only; ids that are not group peers are ignored. A catalog-listed
 * group is first unpublished from the hub, and then its messages, members, group row and contact
 * are deleted.
 */
package ru.lormetor.unlimited.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MessengerRepository.leaveGroup(groupId: String) = withContext(Dispatchers.IO) {
    val gid = MessengerRepository.normPub(groupId)
    if (!MessengerRepository.isGroupPeer(gid)) return@withContext
    val gLeave = db.groupChat().getGroup(gid)
    if (gLeave?.catalogListed == true) {
        val hubBase = publicCatalogHubBaseUrlEffective.trim().trimEnd('/')
        if (hubBase.isNotEmpty()) {
            // Hub failures are swallowed so the local cleanup below still runs.
            runCatching { RoomCatalogClient.unpublish(hubBase, gid) }
        }
    }
    clearChat(gid)
    db.groupChat().deleteAllMembersForGroup(gid)
    db.groupChat().deleteGroup(gid)
    db.contacts().deleteByHex(gid)
}
