package ru.lormetor.unlimited.data

import java.util.UUID

import org.json.JSONObject

import ru.lormetor.unlimited.online.OnlineMqttRelay

/**
 * Send a "delivered" receipt back to the sender of a ciphertext.
 *
 * [from] = ciphertext sender (peer pubkey); [id] = ciphertext message id.
 */
internal class InboundReceiptSender(
    private val repository: MessengerRepository,
    private val from: String,
    private val id: String,
) {
    suspend operator fun invoke() {
        // Own key is trimmed and lowercased so the receipt names the sender in one canonical hex
        // form.
        val my = repository.identity.publicKeyHex.trim().lowercase()
        // Sequence is allocated per peer, so each receipt consumes the next outbound slot for that
        // peer.
        val seq = repository.allocateOutboundRelaySeq(from)
        // Fresh receipt id on every call, so each retry produces a distinct envelope.
        val rid = UUID.randomUUID().toString()
        val env = OnlineMqttRelay.buildReceiptEnvelope(
            rid,
            my,
            id,
            OnlineMqttRelay.RECEIPT_DELIVERED,
            System.currentTimeMillis(),
            seq,
        )
        repository.mqtt.publishReceiptEnvelope(from, env)
    }
}
