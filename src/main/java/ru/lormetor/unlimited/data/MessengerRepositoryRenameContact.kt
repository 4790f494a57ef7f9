/*
 * Sets a trimmed display name on a contact, creating the contact row if it is absent. For group
 * peers it also renames the group and updates its public catalog entry.
 */
package ru.lormetor.unlimited.data

/** Переименование в адресной книге (без удаления диалога). */
internal class MessengerRepositoryRenameContact(
    private val publicKeyHex: String,
    private val repository: MessengerRepository,
    private val newDisplayName: String,
) {
    suspend fun execute() {
        val norm = MessengerRepository.normPub(publicKeyHex)
        val existing = repository.db.contacts().getByHex(norm)
        // copy keeps every other field of an existing contact, so only the name changes.
        val updated = (
            existing ?: ContactEntity(
                publicKeyHex = norm,
                displayName = newDisplayName.trim(),
            )
        ).copy(displayName = newDisplayName.trim())
        repository.db.contacts().upsert(updated)
        // The group title also gets the trimmed name, so the contact and the group stay
        // consistent.
        if (MessengerRepository.isGroupPeer(norm)) {
            repository.db.groupChat().updateGroupTitle(norm, newDisplayName.trim())
            repository.syncListedGroupToPublicCatalog(norm)
        }
    }
}
