/*
 * Room table row recording one user's emoji reaction to a message, with its time.
 */
package ru.lormetor.unlimited.data

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key allows only one reaction row per reactor per message.
 */
@Entity(tableName = "reactions", primaryKeys = ["messageId", "reactorKey"], indices = [Index("chatPeerHex")])
data class ReactionEntity(
    val messageId: String,
    val chatPeerHex: String,
    val reactorKey: String,
    val emoji: String,
    val timestamp: Long,
)
