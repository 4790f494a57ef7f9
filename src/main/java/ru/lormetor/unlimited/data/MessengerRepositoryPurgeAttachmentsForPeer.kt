/*
 * Frees stored media for one chat's eligible messages while keeping their rows: each listed id is
 * reloaded, its blob files and materialized attachment files are deleted, and its payload storage
 * columns are cleared, and the number purged is returned.
 */
package ru.lormetor.unlimited.data

/**
 * Освобождает медиа-файлы для всех сообщений чата (оставляет метаданные).
 */
internal class MessengerRepositoryPurgeAttachmentsForPeer(
    private val peerHex: String,
    private val repository: MessengerRepository,
) {
    suspend fun execute(): Int {
        val peer = MessengerRepository.normPub(peerHex)
        var n = 0
        for (id in repository.db.messages().listIdsEligibleForAttachmentPurgeForPeer(peer)) {
            // An id whose row no longer exists is skipped and is not counted.
            val row = repository.db.messages().getById(id) ?: continue
            repository.deleteMessageStorageFiles(row.id, row.payloadBlobPath, row.ciphertextBlobPath)
            repository.db.messages().clearPayloadStorageColumnsForId(id)
            repository.purgeMaterializedAttachmentFiles(id)
            n++
        }
        return n
    }
}
