package ru.lormetor.unlimited.data

import java.util.UUID
import ru.lormetor.unlimited.online.OnlineMqttRelay

private suspend fun publishPendingReadReceiptsOk(
    repository: MessengerRepository,
    peer: String,
    self: String,
    id: String,
    ts: Long,
): Unit = run {
    val seq = repository.allocateOutboundRelaySeq(peer)
    val receiptEnv = OnlineMqttRelay.buildReceiptEnvelope(
        id = UUID.randomUUID().toString(),
        senderPubHex = self,
        messageId = id,
        status = "read",
        timestamp = ts,
        senderSeq = seq,
    )
    repository.mqtt.publishReceiptEnvelope(peer, receiptEnv)
}
