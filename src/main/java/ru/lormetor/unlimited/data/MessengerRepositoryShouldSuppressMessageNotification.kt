package ru.lormetor.unlimited.data

/**
 * Whether notifications for a new inbound message from this peer should be suppressed (blocked / archived silent).
 */
internal suspend fun MessengerRepository.shouldSuppressMessageNotification(peerHex: String): Boolean {
    val peer = MessengerRepository.normPub(peerHex)
    // Unknown senders are never suppressed.
    val c = db.contacts().getByHex(peer) ?: return false
    if (c.blocked) return true
    // Archived contacts stay audible only when notifyWhenArchived is set.
    if (c.archived && !c.notifyWhenArchived) return true
    return false
}
