/*
 * Fetches the peer's group symmetric key; null when no group row or key exists.
 */
package ru.lormetor.unlimited.data

internal class GroupSymKeyLoader(
    private val repository: MessengerRepository,
    private val peer: String,
) {
    suspend operator fun invoke(): ByteArray? =
        repository.db.groupChat().getGroup(peer)?.symKey
}
