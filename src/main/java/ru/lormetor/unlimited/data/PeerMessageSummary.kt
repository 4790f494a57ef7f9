package ru.lormetor.unlimited.data

import androidx.room.Embedded

/** A chat's latest message, one row per peer (MessageDao.observePeerMessageSummaries). */
data class PeerMessageSummary(
    @Embedded val message: MessageEntity,
)
