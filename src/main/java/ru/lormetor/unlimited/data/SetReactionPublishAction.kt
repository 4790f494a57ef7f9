/*
 * Hands an already built reaction envelope for a peer straight to the MQTT publisher.
 */
package ru.lormetor.unlimited.data

import org.json.JSONObject

private class SetReactionPublishAction(
    private val repository: MessengerRepository,
    private val peer: String,
    private val env: JSONObject,
) {
    suspend fun execute() {
        repository.mqtt.publishReactionEnvelope(peer, env)
    }
}
