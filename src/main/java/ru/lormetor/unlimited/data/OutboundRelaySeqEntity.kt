package ru.lormetor.unlimited.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The last relay sequence number we issued towards a peer. */
@Entity(tableName = "peer_outbound_relay_seq")
data class OutboundRelaySeqEntity(
    @PrimaryKey val peerHex: String,
    val lastIssued: Long,
)
