package ru.lormetor.unlimited.data

/**
 * After inbound ciphertext: publish the delivery receipt through
 * [MessengerRepository.runOnlinePublishWithRetries].
 *
 * @param from Ciphertext sender (conversation peer pubkey hex).
 */
internal class InboundCipherDelivery(
    private val repository: MessengerRepository,
    private val from: String,
    private val id: String,
) {
    suspend operator fun invoke() {
        // The whole send runs inside the retry wrapper, so a retry allocates a new sequence and
        // receipt id.
        repository.runOnlinePublishWithRetries {
            InboundReceiptSender(
                repository = repository,
                from = from,
                id = id,
            ).invoke()
        }
    }
}
