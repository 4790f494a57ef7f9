/*
 * Purges attachment storage for messages older than a cutoff counted in days, using the same
 * per-message steps as the per-peer purge. It then records the finish time and the purged count in
 * preferences.
 */
package ru.lormetor.unlimited.data

/**
 * Удаляет файлы вложений у сообщений старше [days] суток.
 * Время завершения и число очищенных сообщений сохраняются в настройках.
 */
internal class MessengerRepositoryPurgeAttachmentsOlderThanDays(
    private val days: Int,
    private val repository: MessengerRepository,
) {
    suspend fun execute(): Int {
        // A zero or negative day count returns 0 and leaves the preferences untouched.
        if (days <= 0) return 0
        val now = System.currentTimeMillis()
        // Example: days = 2 gives a cutoff 172,800,000 ms before now; converting to Long first
        // keeps large day counts from overflowing Int.
        val threshold = now - days.toLong() * 24L * 60L * 60L * 1000L
        var n = 0
        for (id in repository.db.messages().listIdsEligibleForAttachmentPurgeOlderThan(threshold)) {
            val row = repository.db.messages().getById(id) ?: continue
            repository.deleteMessageStorageFiles(row.id, row.payloadBlobPath, row.ciphertextBlobPath)
            repository.db.messages().clearPayloadStorageColumnsForId(id)
            repository.purgeMaterializedAttachmentFiles(id)
            n++
        }
        // These are written even when nothing was purged, with the count stored as 0.
        repository.prefs.edit()
            .putLong("purge_last_completed_ms", System.currentTimeMillis())
            .putInt("purge_last_removed_count", n)
            .apply()
        return n
    }
}
