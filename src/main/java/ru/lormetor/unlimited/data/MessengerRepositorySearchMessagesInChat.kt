/*
 * Filters one chat's messages, kept in chronological order, to those whose decrypted text or file
 * name contains the query, ignoring case; rows that fail to decrypt are dropped.
 */
package ru.lormetor.unlimited.data

/**
 * Простой поиск по расшифрованным телам (текст и имя файла) в одном чате.
 */
internal suspend fun MessengerRepository.searchMessagesInChat(
    query: String,
    peerHex: String,
): List<MessageEntity> {
    val q = query.trim()
    // A blank query returns nothing here, whereas the global search lists every message.
    if (q.isEmpty()) return emptyList()
    val rows = db.messages().listPeerChronological(MessengerRepository.normPub(peerHex))
    val needle = q.lowercase()
    return rows.filter { m ->
        val env = runCatching { decryptEnvelopeMeta(m) }.getOrNull() ?: return@filter false
        chatHaystack(env).contains(needle)
    }
}

private fun chatHaystack(env: MessageEnvelope): String =
    ((env.text ?: "") + '\n' + (env.fileName ?: "")).lowercase()
