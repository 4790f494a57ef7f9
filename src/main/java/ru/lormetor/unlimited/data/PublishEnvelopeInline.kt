/*
 * Passes an already encrypted envelope to publishEncryptedWire under this device's own public key.
 * It splits the optional payload pair into its nonce and its ciphertext.
 */
package ru.lormetor.unlimited.data

/** Публикует зашифрованный конверт от имени собственного ключа. */
internal suspend fun MessengerRepository.publishEnvelopeInline(
    peer: String,
    id: String,
    ts: Long,
    nonce: ByteArray,
    ct: ByteArray,
    payloadPair: Pair<ByteArray, ByteArray>?,
    onOnlinePublishProgress: ((Int, Int) -> Unit)?,
) {
    // Trimming and lowercasing gives one textual form of the key whatever its case or surrounding
    // whitespace.
    val pub = identity.publicKeyHex.trim().lowercase()
    // A null payloadPair sends null for both payload fields.
    publishEncryptedWire(
        ownerAddress = peer,
        senderPublicKeyHex = pub,
        envelopeId = id,
        timestamp = ts,
        nonce = nonce,
        ciphertext = ct,
        payloadNonce = payloadPair?.first,
        payloadCiphertext = payloadPair?.second,
        onOnlinePublishProgress = onOnlinePublishProgress,
    )
}
