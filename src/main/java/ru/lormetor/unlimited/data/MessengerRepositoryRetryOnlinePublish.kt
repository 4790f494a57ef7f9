/*
 * Moves a failed outgoing message back to the online queue and schedules the MQTT outbound drain.
 */
package ru.lormetor.unlimited.data

/** Повторная публикация исходящего сообщения после неудачи MQTT (нужен Online). */
internal class MessengerRepositoryRetryOnlinePublish(
    private val peerHex: String,
    private val repository: MessengerRepository,
    private val messageId: String,
) {
    suspend fun execute() {
        val peer = MessengerRepository.normPub(peerHex)
        // This check runs before the message lookup, so it applies even when the message is
        // absent.
        repository.ensurePeerSendAllowed(peer)
        val m = repository.db.messages().getById(messageId) ?: return
        // The message is left unchanged unless it is outgoing, belongs to this peer, is in
        // publish_failed, and online messaging is enabled.
        if (!m.outgoing || m.peerPublicKeyHex != peer) return
        if (m.channel != "publish_failed") return
        if (!repository.isOnlineMessagingEnabled()) return
        repository.db.messages().updateChannel(messageId, "online_queued")
        repository.scheduleMqttOutboundDrain()
    }
}
