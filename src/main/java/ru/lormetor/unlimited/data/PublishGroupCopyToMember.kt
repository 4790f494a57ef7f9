/*
 * Wraps an already encrypted group message's nonce and ciphertext in a relay payload tagged with
 * the group id, and publishes that copy to one member's inbound channel.
 */
package ru.lormetor.unlimited.data

import ru.lormetor.unlimited.online.OnlineMqttRelay

internal suspend fun publishGroupCopyToMember(
    repository: MessengerRepository,
    m: MessageEntity,
    self: String,
    recipientHex: String,
    groupId: String,
    nonce: ByteArray,
    ciphertext: ByteArray,
) {
    // The id and timestamp come from the stored message, not from the moment of sending.
    val msg = OnlineMqttRelay.buildEncryptedMessagePayload(
        fromPubKeyHexLower = self,
        messageId = m.id,
        timestamp = m.timestamp,
        nonce = nonce,
        ciphertext = ciphertext,
        groupIdLower = groupId,
    )
    repository.mqtt.publishInboundMessage(recipientHex, msg)
}
