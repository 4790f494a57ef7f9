/*
 * Keeps per-peer relay sequence counters. Outbound numbers are allocated by reading the last one
 * issued and replacing its row. The last inbound number per peer is read and replaced by callers.
 */
package ru.lormetor.unlimited.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface PeerRelayDao {
    @Query("SELECT lastIssued FROM peer_outbound_relay_seq WHERE peerHex = :peer")
    suspend fun lastIssuedOutbound(peer: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOutbound(row: OutboundRelaySeqEntity)

    /** The next number towards [peer], starting at 1; read and write run in one transaction. */
    @Transaction
    suspend fun allocateOutboundRelaySeq(peer: String): Long {
        // No row counts as 0, so the first call returns 1. A stored 7 yields 8, which REPLACE then
        // writes over the old row.
        val next = (lastIssuedOutbound(peer) ?: 0L) + 1
        upsertOutbound(OutboundRelaySeqEntity(peer, next))
        return next
    }

    @Query("SELECT lastSeq FROM peer_inbound_relay WHERE fromPeerHex = :peer")
    suspend fun lastInboundSeq(peer: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertInbound(row: PeerRelaySeqEntity)
}
