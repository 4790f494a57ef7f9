/*
 * Exports one conversation for sharing. It gathers the peer's messages in chronological order into
 * a JSON array and reports progress per message. It returns v1 JSON if the array fits the inline
 * soft limit, otherwise v2 JSON of at most 2,500,000 characters, otherwise a ZIP file written to
 * the cache directory.
 */
package ru.lormetor.unlimited.data

import android.util.Base64
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import org.json.JSONArray
import org.json.JSONObject

/**
 * Выгружает переписку с [peerHex] для отправки: JSON v1, JSON v2 или ZIP-файл в кэше,
 * в зависимости от размера результата.
 *
 * Отмена проверяется перед каждым сообщением, перед выбором формата, после
 * построения JSON v2 и перед упаковкой ZIP.
 */
internal suspend fun MessengerRepository.exportChatBackupForShare(
    peerHex: String,
    onProgress: ((done: Int, total: Int) -> Unit)?,
    isCancelled: () -> Boolean,
): MessengerRepository.PostalShareExport {
    val peer = MessengerRepository.normPub(peerHex)
    // distinctBy keeps the first row for each id, so duplicate rows are exported once.
    val rows: List<MessageEntity> = db.messages().listPeerChronological(peer).distinctBy { it.id }
    val n = rows.size
    // One extra step is reserved for the format stage: with 3 messages, progress reports 1/4 to
    // 3/4, then 4/4; with no messages the total is 1, so progress never reports 0 of 0.
    val total = if (n == 0) 1 else n + 1
    val packArr = JSONArray()
    for ((i, m) in rows.withIndex()) {
        if (isCancelled() || !currentCoroutineContext().isActive) throw CancellationException()
        val split = loadSplitPayloadPair(m)
        val ctFull = loadFullCiphertext(m)
        val o = JSONObject().apply {
            put("id", m.id)
            put("ts", m.timestamp)
            put("out", m.outgoing)
            put("ch", m.channel)
            put("nonce", Base64.encodeToString(m.nonce, Base64.NO_WRAP))
            put("ct", Base64.encodeToString(ctFull, Base64.NO_WRAP))
            // pn and pct are written only when a split payload pair exists; otherwise the entry
            // carries just nonce and ct.
            if (split != null) {
                put("pn", Base64.encodeToString(split.first, Base64.NO_WRAP))
                put("pct", Base64.encodeToString(split.second, Base64.NO_WRAP))
            }
            val reply = m.replyToMessageId
            if (reply != null && reply.isNotBlank()) put("replyTo", reply)
        }
        packArr.put(o)
        onProgress?.invoke(i + 1, total)
    }

    val exportedAt = System.currentTimeMillis()
    val exporterPub = identity.publicKeyHex
    if (isCancelled() || !currentCoroutineContext().isActive) throw CancellationException()
    // The limit is checked against the bare message array, not the full v1 document with its
    // header fields.
    val sizeV1 = packArr.toString().length
    if (sizeV1 <= PostalImportExport.INLINE_JSON_SOFT_MAX_CHARS) {
        onProgress?.invoke(total, total)
        return MessengerRepository.PostalShareExport.AsJson(
            PostalImportExport.buildChatBackupV1Json(exporterPub, peer, exportedAt, packArr),
        )
    }
    val v2 = PostalImportExport.buildChatBackupV2Json(exporterPub, peer, exportedAt, packArr)
    if (isCancelled() || !currentCoroutineContext().isActive) throw CancellationException()
    if (v2.length <= 2500000) {
        onProgress?.invoke(total, total)
        return MessengerRepository.PostalShareExport.AsJson(v2)
    }
    if (isCancelled() || !currentCoroutineContext().isActive) throw CancellationException()
    val zipBytes = PostalImportExport.buildChatBackupZipBytes(exporterPub, peer, exportedAt, packArr)
    onProgress?.invoke(total, total)
    // The name combines the first 12 characters of the normalized peer key with the export
    // timestamp, so exports made in different milliseconds get different names.
    val outPath = File(app.cacheDir, "chat_backup_${peer.take(12)}_$exportedAt.zip").apply {
        writeBytes(zipBytes)
    }
    return MessengerRepository.PostalShareExport.AsZipFile(outPath)
}
