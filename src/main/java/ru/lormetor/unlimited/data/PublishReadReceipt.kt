/*
 * Sends a read receipt for one message to a peer over the relay, stamped with that peer's next
 * outbound sequence number.
 */
package ru.lormetor.unlimited.data

import java.util.UUID
import ru.lormetor.unlimited.online.OnlineMqttRelay

internal suspend fun publishReadReceipt(
    repository: MessengerRepository,
    peer: String,
    self: String,
    id: String,
    ts: Long,
) {
    val seq = repository.allocateOutboundRelaySeq(peer)
    // The receipt gets its own random id, while the acknowledged message's id goes in
    // targetMessageId.
    val receiptEnv = OnlineMqttRelay.buildReceiptEnvelope(
        id = UUID.randomUUID().toString(),
        fromLower = self,
        targetMessageId = id,
        receipt = OnlineMqttRelay.RECEIPT_READ,
        ts = ts,
        seq = seq,
    )
    repository.mqtt.publishReceiptEnvelope(peer, receiptEnv)
}
