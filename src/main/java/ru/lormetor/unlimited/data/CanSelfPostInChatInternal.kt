/*
 * Self may post only to a known, unblocked contact. For group peers, the group's own posting rule
 * must also allow it.
 */
package ru.lormetor.unlimited.data

internal suspend fun MessengerRepository.canSelfPostInChatInternal(peerHex: String): Boolean {
    val peer = MessengerRepository.normPub(peerHex)
    val c = db.contacts().getByHex(peer) ?: return false
    if (c.blocked) return false
    return if (!MessengerRepository.isGroupPeer(peer)) {
        true
    } else {
        groupSelfCanPost(peer)
    }
}
