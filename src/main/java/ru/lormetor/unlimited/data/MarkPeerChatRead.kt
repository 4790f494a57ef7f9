/*
 * Marks a peer's chat read up to its newest message timestamp; a peer with no messages is left
 * unchanged.
 */
package ru.lormetor.unlimited.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MessengerRepository.markPeerChatRead(peerHex: String) = withContext(Dispatchers.IO) {
    val p = MessengerRepository.normPub(peerHex)
    val upTo = db.messages().maxTimestampForPeer(p) ?: return@withContext
    db.contacts().updateLastReadAt(p, upTo)
}
