package ru.lormetor.unlimited.data

import org.json.JSONObject

/** Dispatch a wire payload JSON by its type / kind. */
internal class WirePayloadIngester(
    private val repository: MessengerRepository,
    private val json: JSONObject,
) {
    suspend fun ingest() {
        // The "type" field is checked first; receipts and reactions return early and never reach
        // the "kind" dispatch.
        when (json.optString("type")) {
            "receipt" -> {
                repository.ingestOnlineReceipt(json)
                return
            }
            "reaction" -> {
                repository.ingestOnlineReaction(json)
                return
            }
            "reaction_clear" -> {
                repository.ingestOnlineReactionClear(json)
                return
            }
        }
        // A missing "kind" is treated as "msg". Any other value, including an unknown kind, is
        // silently ignored.
        when (json.optString("kind", "msg")) {
            "msg" -> {
                // Plain messages lacking any of nonce, ct or id are dropped without error; chunks
                // are passed on unchecked.
                if (json.has("nonce") && json.has("ct") && json.has("id")) {
                    repository.ingestOnlineCipherMessage(json)
                }
            }
            "msg_chunk" -> repository.ingestOnlineCipherChunk(json)
        }
    }
}
