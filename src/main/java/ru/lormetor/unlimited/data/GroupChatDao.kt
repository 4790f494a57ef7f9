/*
 * Room data-access interface for group chats. Group rows live in chat_groups and are keyed by id;
 * member rows live in group_members and are linked to a group through groupId. The deleteGroup
 * query touches only chat_groups, so removing a group's members takes a separate call to
 * deleteAllMembersForGroup. The title, description, tags and catalog updates each change one
 * column of the group row.
 */
package ru.lormetor.unlimited.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GroupChatDao {
    @Query("SELECT * FROM chat_groups WHERE id = :id LIMIT 1")
    suspend fun getGroup(id: String): ChatGroupEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertGroup(row: ChatGroupEntity)

    /**
     * REPLACE judges conflicts by GroupMemberEntity's own primary key or unique indices.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMember(m: GroupMemberEntity)

    @Query("SELECT * FROM group_members WHERE groupId = :gid")
    suspend fun listMembers(gid: String): List<GroupMemberEntity>

    @Query("SELECT * FROM group_members WHERE groupId = :gid AND memberPubHex = :hex LIMIT 1")
    suspend fun getMember(
        gid: String,
        hex: String,
    ): GroupMemberEntity?

    @Query("DELETE FROM group_members WHERE groupId = :gid AND memberPubHex = :hex")
    suspend fun deleteMember(gid: String, hex: String)

    @Query("DELETE FROM group_members WHERE groupId = :gid")
    suspend fun deleteAllMembersForGroup(gid: String)

    @Query("DELETE FROM chat_groups WHERE id = :gid")
    suspend fun deleteGroup(gid: String)

    /**
     * Returns the number of rows updated, which is 0 when the member is not in that group, so
     * callers can detect a missing member.
     */
    @Query("UPDATE group_members SET role = :role WHERE groupId = :gid AND memberPubHex = :hex")
    suspend fun updateMemberRole(gid: String, hex: String, role: String): Int

    /**
     * Selects only the key column, returning plain hex strings instead of full member rows.
     */
    @Query("SELECT memberPubHex FROM group_members WHERE groupId = :gid")
    suspend fun memberPubHexes(gid: String): List<String>

    @Query("UPDATE chat_groups SET tags = :tags WHERE id = :id")
    suspend fun updateGroupTags(id: String, tags: String)

    @Query("UPDATE chat_groups SET catalogListed = :listed WHERE id = :id")
    suspend fun setCatalogListed(id: String, listed: Boolean)

    @Query("UPDATE chat_groups SET title = :title WHERE id = :id")
    suspend fun updateGroupTitle(id: String, title: String)

    @Query("UPDATE chat_groups SET description = :d WHERE id = :id")
    suspend fun updateGroupDescription(id: String, d: String)
}
