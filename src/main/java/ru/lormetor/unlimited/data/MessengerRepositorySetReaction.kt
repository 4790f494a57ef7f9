/*
 * Sets or toggles the local user's emoji reaction on a message, stores it in the reactions table
 * and, when online messaging is enabled, relays it to the peer over MQTT. Picking the same emoji
 * again deletes the stored reaction and sends a clear envelope instead of a new reaction. Group
 * peers only get the local change.
 */
package ru.lormetor.unlimited.data

import java.util.UUID

import ru.lormetor.unlimited.online.OnlineMqttRelay

internal suspend fun MessengerRepository.setReaction(
    peerHex: String,
    messageId: String,
    emoji: String,
) {
    val peer = MessengerRepository.normPub(peerHex)
    // An unknown contact is ignored without error, while a blocked one throws before anything is
    // stored.
    val c = db.contacts().getByHex(peer) ?: return
    if (c.blocked) throw IllegalStateException("Контакт заблокирован")
    val self = identity.publicKeyHex.trim().lowercase()
    val existing = db.reactions().get(messageId, self)
    if (existing?.emoji == emoji) {
        // Toggle off: same emoji again.
        db.reactions().delete(messageId, self)
        if (!isOnlineMessagingEnabled()) return
        if (MessengerRepository.isGroupPeer(peer)) {
            return
        }
        // A per-peer sequence number is taken only once publishing is decided, so the offline and
        // group paths use none.
        val seq = allocateOutboundRelaySeq(peer)
        val env = OnlineMqttRelay.buildReactionClearEnvelope(
            id = UUID.randomUUID().toString(),
            fromLower = self,
            messageId = messageId,
            ts = System.currentTimeMillis(),
            seq = seq,
        )
        runOnlinePublishWithRetries { mqtt.publishReactionClearEnvelope(peer, env) }
        return
    }
    db.reactions().upsert(
        ReactionEntity(
            messageId = messageId,
            chatPeerHex = peer,
            reactorKey = self,
            emoji = emoji,
            timestamp = System.currentTimeMillis(),
        ),
    )
    if (!isOnlineMessagingEnabled()) return
    if (MessengerRepository.isGroupPeer(peer)) {
        return
    }
    val seq = allocateOutboundRelaySeq(peer)
    val env = OnlineMqttRelay.buildReactionEnvelope(
        id = UUID.randomUUID().toString(),
        fromLower = self,
        messageId = messageId,
        emoji = emoji,
        ts = System.currentTimeMillis(),
        seq = seq,
    )
    runOnlinePublishWithRetries { mqtt.publishReactionEnvelope(peer, env) }
}
