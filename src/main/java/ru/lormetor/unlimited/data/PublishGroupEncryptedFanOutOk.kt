package ru.lormetor.unlimited.data

import ru.lormetor.unlimited.online.OnlineMqttRelay

private suspend fun publishGroupEncryptedFanOutOk(
    repository: MessengerRepository,
    m: MessageEntity,
    self: String,
    recipientHex: String,
    groupId: String,
    nonce: ByteArray,
    ciphertext: ByteArray,
) {
    val msg = OnlineMqttRelay.buildEncryptedMessagePayload(
        senderPubHex = self,
        messageId = m.id,
        timestamp = m.timestamp,
        nonce = nonce,
        ciphertext = ciphertext,
        replyToMessageId = null,
        replyPreview = null,
        groupId = groupId,
    )
    repository.mqtt.publishInboundMessage(recipientHex, msg)
}
