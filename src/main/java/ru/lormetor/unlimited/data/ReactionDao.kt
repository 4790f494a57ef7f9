/*
 * Room access to the reactions table, addressed by message and reactor, with a live per-chat view
 * joined through messages.
 */
package ru.lormetor.unlimited.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ReactionDao {
    /**
     * REPLACE overwrites any row whose key collides, so this insert acts as an upsert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: ReactionEntity)

    @Query("SELECT * FROM reactions WHERE messageId = :messageId AND reactorKey = :reactorKey LIMIT 1")
    suspend fun get(messageId: String, reactorKey: String): ReactionEntity?

    @Query("DELETE FROM reactions WHERE messageId = :messageId AND reactorKey = :reactorKey")
    suspend fun delete(messageId: String, reactorKey: String)

    @Query("DELETE FROM reactions WHERE messageId = :messageId")
    suspend fun deleteAllForMessage(messageId: String)

    /**
     * Reactions whose message row is missing are excluded by the inner join.
     */
    @Query("SELECT r.* FROM reactions r INNER JOIN messages m ON m.id = r.messageId WHERE m.peerPublicKeyHex = :peer")
    fun observeForChat(peer: String): Flow<List<ReactionEntity>>

    /**
     * Call this before deleting the chat's messages, because afterwards the subquery finds no ids.
     */
    @Query("DELETE FROM reactions WHERE messageId IN (SELECT id FROM messages WHERE peerPublicKeyHex = :peer)")
    suspend fun deleteAllForChat(peer: String)
}
