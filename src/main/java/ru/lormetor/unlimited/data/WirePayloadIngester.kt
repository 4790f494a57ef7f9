/*
 * Routes one wire JSON object to a MessengerRepository ingest call: the "type" field is checked
 * first for receipts and reactions, and only if none matches does "kind" choose a cipher message
 * or a chunk.
 */
package ru.lormetor.unlimited.data

import org.json.JSONObject

import ru.lormetor.unlimited.online.OnlineMqttRelay

/** Dispatch a wire payload JSON by its type / kind. */
internal class WirePayloadIngester(
    private val repository: MessengerRepository,
    private val json: JSONObject,
) {
    suspend fun ingest() {
        when (json.optString("type")) {
            OnlineMqttRelay.TYPE_RECEIPT -> {
                repository.ingestOnlineReceipt(json)
                return
            }
            OnlineMqttRelay.TYPE_REACTION -> {
                repository.ingestOnlineReaction(json)
                return
            }
            OnlineMqttRelay.TYPE_REACTION_CLEAR -> {
                repository.ingestOnlineReactionClear(json)
                return
            }
        }
        // A missing kind is treated as a message, and unmatched values do nothing.
        when (json.optString("kind", OnlineMqttRelay.KIND_MESSAGE)) {
            OnlineMqttRelay.KIND_MESSAGE -> {
                // Messages lacking nonce, ct or id are dropped silently.
                if (json.has("nonce") && json.has("ct") && json.has("id")) {
                    repository.ingestOnlineCipherMessage(json)
                }
            }
            OnlineMqttRelay.KIND_MESSAGE_CHUNK -> repository.ingestOnlineCipherChunk(json)
        }
    }
}
