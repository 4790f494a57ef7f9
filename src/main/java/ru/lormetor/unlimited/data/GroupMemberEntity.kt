/*
 * Room row holding one member's role in a group; the composite key allows one row per member per
 * group.
 */
package ru.lormetor.unlimited.data

import androidx.room.Entity
import androidx.room.Index

@Entity(tableName = "group_members", primaryKeys = ["groupId", "memberPubHex"], indices = [Index("groupId")])
data class GroupMemberEntity(
    val groupId: String,
    val memberPubHex: String,
    val role: String,
    val joinedAt: Long,
)
