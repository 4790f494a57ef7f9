/*
 * Gives one group member the "author" role through the repository, then refreshes the member list
 * that the UI state shows.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.runtime.MutableState

import ru.lormetor.unlimited.data.ContactEntity
import ru.lormetor.unlimited.data.GroupMemberEntity
import ru.lormetor.unlimited.data.MessengerRepository

suspend fun setGroupMemberAuthor(
    repository: MessengerRepository,
    contact: ContactEntity,
    member: GroupMemberEntity,
    members: MutableState<List<GroupMemberEntity>>,
) {
    runCatching {
        repository.setGroupMemberRole(contact.publicKeyHex, member.memberPubHex, "author")
    }
    // Reloads after either outcome of the role change, so the state shows the roles the repository
    // actually holds.
    members.value = repository.listGroupMembers(contact.publicKeyHex)
}
