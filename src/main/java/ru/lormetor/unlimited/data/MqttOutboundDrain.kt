package ru.lormetor.unlimited.data

internal suspend fun mqttOutboundDrain(
    repository: MessengerRepository,
    peer: String,
    self: String,
    m: MessageEntity,
    combined: ByteArray,
    pair: Pair<ByteArray, ByteArray>?,
    chunked: Boolean,
) {
    if (MessengerRepository.isGroupPeer(peer)) {
        val ok =
            repository.publishGroupEncryptedFanOut(
                m,
                onAfterAckWithProgress = { cur, tot ->
                    repository.mqttOutboundChunkProgressFlow.value =
                        MessengerRepository.MqttOutboundChunkProgress(peer = peer, messageId = m.id, current = cur, total = tot)
                },
            )
        if (!ok) {
            throw IllegalStateException(
                "group fanout failed",
            )
        }
        return
    }
    repository.publishEncryptedWire(
        peer,
        self,
        m.id,
        m.timestamp,
        m.nonce,
        combined,
        pair?.first,
        pair?.second,
        onOnlinePublishProgress =
            if (chunked) {
                { cur, tot ->
                    repository.mqttOutboundChunkProgressFlow.value =
                        MessengerRepository.MqttOutboundChunkProgress(peer = peer, messageId = m.id, current = cur, total = tot)
                }
            } else {
                null
            },
    )
}
