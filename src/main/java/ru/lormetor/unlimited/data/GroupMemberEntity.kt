package ru.lormetor.unlimited.data

/**
 * One member's role in one group; role holds a GroupRoles value.
 */
data class GroupMemberEntity(
    val groupId: String,
    val memberPubHex: String,
    val role: String,
    val joinedAt: Long,
)
