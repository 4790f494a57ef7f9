package ru.lormetor.unlimited.data

/**
 * One reaction by reactorKey to message messageId in chat chatPeerHex.
 */
data class ReactionEntity(
    val messageId: String,
    val chatPeerHex: String,
    val reactorKey: String,
    val emoji: String,
    val timestamp: Long,
)
