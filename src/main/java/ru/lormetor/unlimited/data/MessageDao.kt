/*
 * Defines Room queries over the messages table, mostly scoped by peerPublicKeyHex. Flow methods
 * re-emit whenever the table changes, while suspend methods run once. For online sending, the
 * channel column acts as a state: online_queued rows are listed for publishing, online_sending
 * marks rows in flight, and resetStaleMqttSendingChannels moves those back to the queue. An
 * incoming row counts as unread while readReceiptSentAt is 0. Attachment purging lists ids first
 * and then clears the payload columns of each id.
 */
package ru.lormetor.unlimited.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * Rows come oldest first, so the newest message is last in the list.
     */
    @Query(
        """
        SELECT * FROM messages WHERE peerPublicKeyHex = :peer
        ORDER BY timestamp ASC
        """,
    )
    fun observeForPeer(peer: String): Flow<List<MessageEntity>>

    /**
     * A row is pinned when pinnedAt is greater than 0. Pins with the same pinnedAt are ordered by
     * message time.
     */
    @Query(
        "SELECT * FROM messages WHERE peerPublicKeyHex = :peer AND pinnedAt > 0 ORDER BY pinnedAt ASC, timestamp ASC",
    )
    fun listPinned(peer: String): Flow<List<MessageEntity>>

    @Query(
        "SELECT * FROM messages WHERE peerPublicKeyHex = :peer ORDER BY timestamp ASC",
    )
    suspend fun listPeerChronological(peer: String): List<MessageEntity>

    /**
     * Passing 0 unpins the message, because listPinned requires pinnedAt > 0.
     */
    @Query("UPDATE messages SET pinnedAt = :pinnedAt WHERE id = :id")
    suspend fun setPinnedAt(id: String, pinnedAt: Long)

    /**
     * One row per peer: the latest message. If two messages of a peer share the maximum timestamp,
     * both are returned. Newer chats come first.
     */
    @Query(
        """
        SELECT m.* FROM messages m
        INNER JOIN (
          SELECT peerPublicKeyHex, MAX(timestamp) AS ts
          FROM messages
          GROUP BY peerPublicKeyHex
        ) x ON m.peerPublicKeyHex = x.peerPublicKeyHex AND m.timestamp = x.ts
        ORDER BY m.timestamp DESC
        """,
    )
    /**
     * For example, peer A with messages at 100 and 200 and peer B with one at 150 gives A@200,
     * then B@150.
     */
    fun observePeerMessageSummaries(): Flow<List<PeerMessageSummary>>

    /**
     * Returns null when the peer has no messages.
     */
    @Query("SELECT MAX(timestamp) FROM messages WHERE peerPublicKeyHex = :peer")
    suspend fun maxTimestampForPeer(peer: String): Long?

    @Query("SELECT COUNT(*) FROM messages WHERE peerPublicKeyHex = :peer AND outgoing = 0 AND timestamp > :sinceTs")
    suspend fun countIncomingUnreadAfter(peer: String, sinceTs: Long): Int

    @Query("SELECT * FROM messages WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): MessageEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM messages WHERE id = :id LIMIT 1)")
    suspend fun existsById(id: String): Boolean

    /**
     * ABORT makes a duplicate id throw a constraint exception, so existsById can be checked first
     * when duplicates are possible.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(message: MessageEntity)

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query(
        """
        SELECT * FROM messages
        WHERE outgoing = 1 AND channel = 'P2P' AND peerPublicKeyHex = :peer
        ORDER BY timestamp ASC
        """,
    )
    /**
     * Returns only outgoing rows whose channel is exactly P2P, oldest first.
     */
    suspend fun listOutgoing(peer: String): List<MessageEntity>

    /** Исходящие, отправляемые не через P2P. */
    @Query(
        """
        SELECT * FROM messages
        WHERE outgoing = 1 AND channel != 'P2P' AND peerPublicKeyHex = :peer
        ORDER BY timestamp ASC
        """,
    )
    /**
     * Matches every other channel value, including online_queued and online_sending.
     */
    suspend fun listOutgoingLocalOnly(peer: String): List<MessageEntity>

    /** Пиры, у которых есть исходящие без зафиксированного `remoteDeliveredAt`. */
    @Query(
        """
        SELECT DISTINCT peerPublicKeyHex FROM messages
        WHERE outgoing = 1 AND remoteDeliveredAt = 0
        """,
    )
    /**
     * Matches outgoing rows on any channel, P2P included, while remoteDeliveredAt is still 0.
     */
    suspend fun peerHexesWithPendingLocalOutbound(): List<String>

    /** Исходящие MQTT в очереди: [channel] = online_queued. */
    @Query(
        """
        SELECT * FROM messages
        WHERE outgoing = 1 AND channel = 'online_queued'
        ORDER BY timestamp ASC
        LIMIT :lim
        """,
    )
    /**
     * lim caps the batch, and the oldest queued rows come first.
     */
    suspend fun listPendingMqttOutbound(lim: Int): List<MessageEntity>

    /**
     * Counts the queued messages of listPendingMqttOutbound and those being published now.
     */
    @Query(
        """
        SELECT COUNT(*) FROM messages
        WHERE outgoing = 1 AND channel IN ('online_queued', 'online_sending')
        """,
    )
    suspend fun countOutboundOnlineQueueInflight(): Int

    /** Возвращает в очередь исходящие, зависшие в состоянии отправки (как MIGRATION_9_10). */
    @Query(
        """
        UPDATE messages SET channel = 'online_queued'
        WHERE outgoing = 1 AND channel = 'online_sending'
        """,
    )
    /**
     * Returns the number of rows changed. Calling it before listPendingMqttOutbound lets rows left
     * in online_sending be picked up again.
     */
    suspend fun resetStaleMqttSendingChannels(): Int

    /**
     * Overwrites the channel without checking its current value.
     */
    @Query("UPDATE messages SET channel = :channel WHERE id = :id")
    suspend fun updateChannel(id: String, channel: String)

    @Query("UPDATE messages SET remoteDeliveredAt = :ts WHERE id = :id")
    suspend fun updateRemoteDeliveredAt(id: String, ts: Long)

    @Query("UPDATE messages SET remoteReadAt = :ts WHERE id = :id")
    suspend fun updateRemoteReadAt(id: String, ts: Long)

    /** Входящие, по которым ещё не отправлен отчёт о прочтении. */
    @Query(
        """
        SELECT id FROM messages
        WHERE peerPublicKeyHex = :peer AND outgoing = 0 AND readReceiptSentAt = 0
        ORDER BY timestamp ASC
        """,
    )
    /**
     * Ids come oldest first.
     */
    suspend fun listIncomingIdsNeedingReadReceipt(peer: String): List<String>

    @Query("UPDATE messages SET readReceiptSentAt = :ts WHERE id = :id")
    suspend fun markReadReceiptSent(id: String, ts: Long)

    /** Число непрочитанных входящих по каждому пиру. */
    @Query(
        """
        SELECT peerPublicKeyHex AS peer, COUNT(*) AS count
        FROM messages
        WHERE outgoing = 0 AND readReceiptSentAt = 0
        GROUP BY peerPublicKeyHex
        """,
    )
    /**
     * Peers with no unread messages produce no row. A message stops counting only when
     * markReadReceiptSent stores a nonzero ts.
     */
    fun observeUnreadCountsByPeer(): Flow<List<UnreadCountRow>>

    /**
     * Deletes rows only. listStorageRefsForPeer must run first to get the blob paths, which are
     * gone afterwards.
     */
    @Query("DELETE FROM messages WHERE peerPublicKeyHex = :peer")
    suspend fun deleteAllForPeer(peer: String)

    @Query(
        """
        SELECT id, payloadBlobPath AS payloadBlobPath, ciphertextBlobPath AS ciphertextBlobPath
        FROM messages WHERE peerPublicKeyHex = :peer
        """,
    )
    /**
     * The aliases map the columns onto MessageStorageRef's fields.
     */
    suspend fun listStorageRefsForPeer(peer: String): List<MessageStorageRef>

    @Query(
        """
        SELECT id FROM messages WHERE peerPublicKeyHex = :peer
          AND (
            payloadNonce IS NOT NULL OR payloadCipher IS NOT NULL OR payloadBlobPath IS NOT NULL
          )
        """,
    )
    /**
     * A row qualifies if any of the three payload columns is non-null. Once
     * clearPayloadStorageColumnsForId runs, it no longer qualifies.
     */
    suspend fun listIdsEligibleForAttachmentPurgeForPeer(peer: String): List<String>

    @Query(
        """
        SELECT id FROM messages WHERE timestamp < :cutoffTs
          AND (
            payloadNonce IS NOT NULL OR payloadCipher IS NOT NULL OR payloadBlobPath IS NOT NULL
          )
        """,
    )
    /**
     * The cutoff is strict: a row with timestamp == cutoffTs is kept.
     */
    suspend fun listIdsEligibleForAttachmentPurgeOlderThan(cutoffTs: Long): List<String>

    @Query(
        """
        UPDATE messages SET payloadNonce = NULL, payloadCipher = NULL, payloadBlobPath = NULL
        WHERE id = :id
        """,
    )
    /**
     * Leaves nonce, ciphertext and ciphertextBlobPath untouched and does not delete the file at
     * payloadBlobPath.
     */
    suspend fun clearPayloadStorageColumnsForId(id: String)

    /** Для глобального поиска: сообщения от новых к старым. */
    @Query(
        """
        SELECT * FROM messages
        WHERE (:attachOnly = 0 OR (
          (payloadBlobPath IS NOT NULL AND length(payloadBlobPath) > 0)
          OR (payloadCipher IS NOT NULL AND length(payloadCipher) > 0)
        ))
          AND (:onlyUnread = 0 OR (outgoing = 0 AND readReceiptSentAt = 0))
        ORDER BY timestamp DESC
        """,
    )
    /**
     * Each flag is off when 0 and on for any other value. The attachment test requires a non-empty
     * path or cipher, and unread uses the same rule as observeUnreadCountsByPeer. There is no
     * LIMIT, so every matching row is returned.
     */
    suspend fun listRecentMessagesForGlobalSearch(
        attachOnly: Int,
        onlyUnread: Int,
    ): List<MessageEntity>

}
