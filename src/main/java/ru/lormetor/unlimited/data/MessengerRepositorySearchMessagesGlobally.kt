/*
 * Searches recent messages across all chats by decrypting each row and matching the lowercased,
 * trimmed query against its text and file name. Each hit gets a short snippet and the contact's
 * title. The attachment and unread filters go to the database query as 1/0 flags. Rows that fail
 * to decrypt are skipped.
 */
package ru.lormetor.unlimited.data

/**
 * Глобальный поиск по последним сообщениям всех чатов (расшифровка тела в памяти).
 */
internal suspend fun MessengerRepository.searchMessagesGlobally(
    query: String,
    onlyAttachments: Boolean,
    onlyUnread: Boolean,
): List<MessengerRepository.GlobalSearchHit> {
    val q = query.trim()
    val rows = db.messages().listRecentMessagesForGlobalSearch(
        if (onlyAttachments) 1 else 0,
        if (onlyUnread) 1 else 0,
    )
    val qLower = q.lowercase()
    val out = ArrayList<MessengerRepository.GlobalSearchHit>()
    for (m in rows) {
        val env = runCatching { decryptEnvelopeMeta(m) }.getOrNull() ?: continue
        // A blank query matches every decrypted row, so the result is simply the latest messages.
        if (q.isNotEmpty() && !globalHaystack(env).contains(qLower)) continue
        val snippet = when (env.kind) {
            MessageKind.TEXT ->
                env.text?.lineSequence()?.firstOrNull()?.take(80) ?: "Текст"
            MessageKind.IMAGE ->
                env.text?.takeIf { t -> t.isNotBlank() } ?: "Фото"
            MessageKind.VIDEO_NOTE -> "Видеокружок"
            MessageKind.FILE ->
                if (MessageEnvelope.looksLikeVoice(env.mime, env.fileName, env.kind)) {
                    "Голосовое"
                } else {
                    env.fileName ?: "Файл"
                }
        }
        // The title falls back to the first 10 hex characters plus an ellipsis when the contact is
        // absent or its name is blank.
        val title =
            db.contacts().getByHex(m.peerPublicKeyHex)?.displayName?.takeIf { d -> d.isNotBlank() }
                ?: (m.peerPublicKeyHex.take(10) + "…")
        out.add(
            MessengerRepository.GlobalSearchHit(
                peerHex = m.peerPublicKeyHex,
                peerTitle = title,
                messageId = m.id,
                timestampMs = m.timestamp,
                snippet = snippet,
            ),
        )
        // Stops at 120 hits, so rows after that are never decrypted.
        if (out.size >= 120) break
    }
    return out
}

private fun globalHaystack(env: MessageEnvelope): String =
    ((env.text ?: "") + '\n' + (env.fileName ?: "")).lowercase()
