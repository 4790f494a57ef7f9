/*
 * Resolves a peer's title: the contact's non-blank display name, else the first 12 characters of
 * the normalized key plus an ellipsis.
 */
package ru.lormetor.unlimited.data

internal class ContactTitleForPeer(
    private val peerHex: String,
    private val repository: MessengerRepository,
) {
    suspend operator fun invoke(): String {
        val norm = MessengerRepository.normPub(peerHex)
        val c = repository.db.contacts().getByHex(norm)
        return c?.displayName?.takeIf { it.isNotBlank() } ?: norm.take(12) + "…"
    }
}
