/*
 * Room row for chat_groups, whose columns come from migrations 10→11 through 12→13. equals and
 * hashCode use only id, so rows that differ in any other field, symKey included, compare equal.
 */
package ru.lormetor.unlimited.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_groups")
data class ChatGroupEntity(
    @PrimaryKey val id: String,
    val title: String,
    val isChannel: Boolean,
    val inviteToken: String,
    val symKey: ByteArray,
    val tags: String,
    val description: String,
    val ownerPubHex: String,
    val createdAt: Long,
    val catalogListed: Boolean = false,
) {
    override fun equals(other: Any?): Boolean =
        other is ChatGroupEntity && id == other.id
    override fun hashCode(): Int = id.hashCode()
}
