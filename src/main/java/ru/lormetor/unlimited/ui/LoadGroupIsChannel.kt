/*
 * Asks the repository whether the group under the contact's public key hex is a channel.
 */
package ru.lormetor.unlimited.ui

import ru.lormetor.unlimited.data.ContactEntity
import ru.lormetor.unlimited.data.MessengerRepository

suspend fun loadGroupIsChannel(repo: MessengerRepository, contact: ContactEntity): Boolean =
    repo.groupIsChannel(contact.publicKeyHex)
