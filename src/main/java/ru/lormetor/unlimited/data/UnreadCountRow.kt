package ru.lormetor.unlimited.data

import androidx.room.ColumnInfo

/** Unread incoming messages of one peer (MessageDao.observeUnreadCountsByPeer). */
data class UnreadCountRow(
    @ColumnInfo(name = "peer") val peerPublicKeyHex: String,
    @ColumnInfo(name = "count") val unread: Int,
)
