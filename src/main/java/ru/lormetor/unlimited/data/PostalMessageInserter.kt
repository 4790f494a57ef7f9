/*
 * Exposes MessengerRepository.insertSinglePostalMessage as a callable object, passing its Boolean
 * result straight back.
 */
package ru.lormetor.unlimited.data

import org.json.JSONObject

/** Insert one inbound postal message. */
private class PostalMessageInserter(private val repository: MessengerRepository) {
    suspend operator fun invoke(from: String, item: JSONObject): Boolean {
        return repository.insertSinglePostalMessage(from, item)
    }
}
