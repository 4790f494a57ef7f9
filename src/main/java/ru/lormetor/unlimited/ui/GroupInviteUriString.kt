/*
 * Turns the repository's group invite URI for the contact's public key hex into a string, passing
 * null through.
 */
package ru.lormetor.unlimited.ui

import ru.lormetor.unlimited.data.ContactEntity
import ru.lormetor.unlimited.data.MessengerRepository

suspend fun groupInviteUriString(repo: MessengerRepository, contact: ContactEntity): String? =
    repo.buildGroupInviteUri(contact.publicKeyHex)?.toString()
