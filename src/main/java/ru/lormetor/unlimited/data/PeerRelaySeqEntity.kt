package ru.lormetor.unlimited.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The last relay sequence number a peer used towards us (receipts and reactions). */
@Entity(tableName = "peer_inbound_relay")
data class PeerRelaySeqEntity(
    @PrimaryKey val fromPeerHex: String,
    val lastSeq: Long,
    val updatedAt: Long,
)
