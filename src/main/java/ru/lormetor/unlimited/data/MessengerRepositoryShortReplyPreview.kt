/*
 * Builds a short single-line label for a replied-to message in the given peer's chat.
 */
package ru.lormetor.unlimited.data

/** Short snippet of the replied-to message, or null if it is missing or belongs to another peer. */
internal suspend fun MessengerRepository.shortReplyPreview(replyToId: String?, peerHex: String): String? {
    if (replyToId.isNullOrBlank()) return null
    val m = db.messages().getById(replyToId) ?: return null
    if (m.peerPublicKeyHex != MessengerRepository.normPub(peerHex)) return null
    val env = try {
        decryptEnvelope(m)
    } catch (_: Throwable) {
        // A decryption failure gives an ellipsis rather than null, unlike a missing message.
        return "…"
    }
    return when (env.kind) {
        // Newlines become spaces and text is cut to 100 characters; blank text gets a generic
        // label, but null text gives null.
        MessageKind.TEXT -> env.text?.replace("\n", " ")?.take(100)?.ifBlank { "Сообщение" }
        MessageKind.IMAGE -> env.text?.takeIf { it.isNotBlank() } ?: "Фото"
        MessageKind.VIDEO_NOTE -> "Видеокружок"
        MessageKind.FILE ->
            if (MessageEnvelope.looksLikeVoice(env.mime, env.fileName, env.kind)) "Голосовое"
            else env.fileName ?: "Файл"
    }
}
