/*
 * Passes the contact's public key hex to the repository's role lookup, returning its role string
 * or null.
 */
package ru.lormetor.unlimited.ui

import ru.lormetor.unlimited.data.ContactEntity
import ru.lormetor.unlimited.data.MessengerRepository

suspend fun loadMyGroupRole(repo: MessengerRepository, contact: ContactEntity): String? = repo.myGroupRole(contact.publicKeyHex)
