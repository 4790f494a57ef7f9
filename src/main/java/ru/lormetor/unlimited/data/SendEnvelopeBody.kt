/*
 * Encrypts an outgoing message envelope for a direct or group peer, stores it as an outgoing row
 * and picks how it leaves the device. Text, or only metadata for media, is encrypted with the chat
 * or group key, while media bytes are encrypted separately with the same key and written to disk.
 * The row's channel then drives delivery: local rows stop there, queued rows go to the outbound
 * drain, and large direct payloads are published inline, with the channel updated to record the
 * outcome.
 */
package ru.lormetor.unlimited.data

import java.util.UUID
import java.util.concurrent.CancellationException
import ru.lormetor.unlimited.R

internal suspend fun MessengerRepository.sendEnvelopeBody(
    peerHex: String,
    channel: String?,
    envelope: MessageEnvelope,
    onOnlinePublishProgress: (sent: Int, total: Int) -> Unit,
) {
    val peerNorm = MessengerRepository.normPub(peerHex)
    // If this throws, nothing has been encrypted or stored yet.
    ensurePeerSendAllowed(peerNorm)
    // A null channel means "decide by current chat mode".
    val effectiveChannel = channel ?: if (isOnlineMessagingEnabled()) "online_queued" else "local"
    val key = if (!MessengerRepository.isGroupPeer(peerNorm)) {
        chatKey(peerNorm)
    } else {
        val g = db.groupChat().getGroup(peerNorm)
            ?: error("group missing")
        groupAesKey(g.symKey)
    }
    // Media: only metadata goes into the text ciphertext; the bytes are encrypted separately.
    val clearForText = if (envelope.bytes != null && envelope.kind != MessageKind.TEXT) {
        envelope.toClearTextMetaOnly()
    } else {
        envelope.toClearTextForWire()
    }
    val (textNonce, textCt) = crypto.encrypt(clearForText, key)
    val bytePack = if (envelope.bytes != null && envelope.kind != MessageKind.TEXT) {
        crypto.encryptBytes(envelope.bytes, key)
    } else {
        null
    }
    // Group size limits are checked before the insert, so an oversized group message never gets a
    // row; e.g. 1,000 text bytes plus 49,152 payload bytes estimate (50,152)*2+96 = 100,400.
    if (MessengerRepository.isGroupPeer(peerNorm) && effectiveChannel == "online_queued") {
        val payloadCtBytes = bytePack?.second?.size ?: 0
        if (payloadCtBytes > 49152) {
            throw IllegalStateException(
                app.getString(R.string.group_payload_too_large_online),
            )
        }
        val estimatedWire = (textNonce.size + textCt.size + payloadCtBytes) * 2 + 96
        if (estimatedWire > 900000) {
            throw IllegalStateException(
                app.getString(R.string.group_payload_too_large_online),
            )
        }
    }
    val id = UUID.randomUUID().toString()
    val ts = System.currentTimeMillis()
    // The file is keyed by the new id, so the id must exist before writing.
    val payloadFilePath = bytePack?.let { (pn, pc) ->
        writeSplitPayloadToDisk(id, pn, pc)
    }
    db.messages().insert(
        MessageEntity(
            id = id,
            peerPublicKeyHex = peerNorm,
            nonce = textNonce,
            ciphertext = textCt,
            timestamp = ts,
            outgoing = true,
            channel = effectiveChannel,
            replyToMessageId = envelope.replyToMessageId,
            // Payload bytes live on disk only; the row keeps just the relative path.
            payloadNonce = null,
            payloadCipher = null,
            payloadBlobPath = payloadFilePath,
        ),
    )
    val dao = db.messages()
    // A queued row also stays queued without a drain if online messaging is off at this point.
    if (effectiveChannel != "online_queued" || !isOnlineMessagingEnabled()) {
        return
    }
    if (MessengerRepository.isGroupPeer(peerNorm)) {
        scheduleMqttOutboundDrain()
        return
    }
    // Direct payload ciphertext over 65,536 bytes is published now; anything smaller waits for the
    // drain.
    val needsImmediateWire = bytePack != null && bytePack.second.size > 65536
    if (!needsImmediateWire) {
        scheduleMqttOutboundDrain()
        return
    }
    dao.updateChannel(id, "online_sending")
    try {
        val sendAction: suspend () -> Unit = {
            publishEnvelopeInline(
                peerNorm,
                id,
                ts,
                textNonce,
                textCt,
                bytePack,
                onOnlinePublishProgress,
            )
        }
        // Large direct payloads are published inline with retries; the row records the outcome.
        if (runOnlinePublishWithRetries(sendAction)) {
            dao.updateChannel(id, "online")
        } else {
            dao.updateChannel(id, "publish_failed")
        }
    } catch (ce: CancellationException) {
        // Reverting to queued lets a later drain retry; runCatching keeps a database error from
        // hiding the cancellation, which is rethrown.
        runCatching { dao.updateChannel(id, "online_queued") }
        throw ce
    }
}
