/*
 * Deletes one message of a peer's chat: stored files, then reactions, then the row itself; an
 * unknown id does nothing.
 */
package ru.lormetor.unlimited.data

internal class DeleteMessage(
    private val peerHex: String,
    private val repository: MessengerRepository,
    private val messageId: String,
) {
    suspend operator fun invoke() {
        val peer = MessengerRepository.normPub(peerHex)
        val m = repository.db.messages().getById(messageId) ?: return
        // An id that belongs to another peer's chat is left untouched.
        if (m.peerPublicKeyHex != peer) return
        repository.deleteMessageStorageFiles(
            m.id,
            m.payloadBlobPath,
            m.ciphertextBlobPath,
        )
        repository.db.reactions().deleteAllForMessage(messageId)
        repository.db.messages().deleteById(messageId)
    }
}
