/*
 * Decrypts a stored message into a MessageEnvelope, using the group key when one is given,
 * otherwise the peer chat key and then the pre-rotation key pair. Any failure ends in an
 * IllegalStateException "decrypt failed".
 */
package ru.lormetor.unlimited.data

import javax.crypto.SecretKey

internal class EnvelopeDecryption(
    private val groupSymKey: ByteArray?,
    private val repository: MessengerRepository,
    private val peer: String,
    private val includePayload: Boolean,
    private val payloadPair: Pair<ByteArray, ByteArray>?,
    private val message: MessageEntity,
    private val ctBytes: ByteArray,
) {
    suspend operator fun invoke(): MessageEnvelope {
        // Returns null only when the text fails to decrypt; a payload that fails under the same
        // key just becomes null, so the envelope is still built.
        fun tryKey(key: SecretKey): MessageEnvelope? {
            val text = runCatching {
                repository.crypto.decrypt(message.nonce, ctBytes, key)
            }.getOrNull() ?: return null
            val payload = if (includePayload && payloadPair != null) {
                val (pn, pc) = payloadPair
                runCatching { repository.crypto.decryptBytes(pn, pc, key) }.getOrNull()
            } else {
                null
            }
            return MessageEnvelope.fromDecryptedString(text, payload)
        }
        return if (groupSymKey != null) {
            tryKey(repository.groupAesKey(groupSymKey)) ?: error("decrypt failed")
        } else {
            val prim = tryKey(repository.chatKey(peer))
            if (prim != null) {
                prim
            } else {
                // Fall back to the key pair that was active before the last rotation
                val prv = repository.rotationStore.getPreviousPrivateHex()
                // The public half is read only when a previous private key exists, since both are
                // needed to rebuild the old chat key.
                val pub = prv?.let { repository.rotationStore.getPreviousPublicHex() }
                if (prv != null && pub != null) {
                    tryKey(repository.chatKeyForSelf(peer, prv, pub)) ?: error("decrypt failed")
                } else {
                    error("decrypt failed")
                }
            }
        }
    }
}
