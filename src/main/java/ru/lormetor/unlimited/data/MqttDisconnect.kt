/*
 * Disconnects the repository's MQTT client, suspending until that call returns.
 */
package ru.lormetor.unlimited.data

internal class MqttDisconnect(
    private val repository: MessengerRepository,
) {
    suspend operator fun invoke() {
        repository.mqtt.disconnect()
    }
}
