/*
 * Exports this device's outgoing, local-only messages to one peer as postal data for sharing. Each
 * message becomes a JSON object, and the size of the collected array picks the output: inline v1
 * JSON, then v2 JSON, then a ZIP file in the app cache. Progress counts one step per message plus
 * one final step. Cancellation is checked before each message and before each format stage.
 */
package ru.lormetor.unlimited.data

import android.util.Base64

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

import org.json.JSONArray
import org.json.JSONObject

/**
 * True when the caller's flag is set or the coroutine scope is no longer active.
 */
private fun isCancelledOrInactive(isCancelled: () -> Boolean, scope: CoroutineScope): Boolean =
    isCancelled() || !scope.isActive

/** Строит JSON postal или ZIP в кеше; прогресс по ступеням. */
internal suspend fun MessengerRepository.exportPostalForShare(
    scope: CoroutineScope,
    peerIdentityHex: String,
    onProgress: ((currentStep: Int, totalSteps: Int) -> Unit)?,
    isCancelled: () -> Boolean,
): MessengerRepository.PostalShareExport {
    val to = MessengerRepository.normPub(peerIdentityHex)
    // Rows sharing an id are collapsed so each message is exported once.
    val rows = db.messages().listOutgoingLocalOnly(to).distinctBy { msg -> msg.id }
    val n = rows.size
    // For example, 3 messages give 4 steps, with step 4 reported only once output is ready. An
    // empty list gives 1 step.
    val totalSteps = if (n == 0) 1 else n + 1
    val messagesArr = JSONArray()
    var built = 0
    for (msg in rows) {
        if (isCancelledOrInactive(isCancelled, scope)) throw CancellationException()
        val pair = loadSplitPayloadPair(msg)
        val persistedCt = loadFullCiphertext(msg)
        val o = JSONObject()
        o.put("id", msg.id)
        o.put("ts", msg.timestamp)
        o.put("nonce", Base64.encodeToString(msg.nonce, Base64.NO_WRAP))
        o.put("ct", Base64.encodeToString(persistedCt, Base64.NO_WRAP))
        // The pn and pct fields appear only when a split payload pair was loaded.
        pair?.let {
            o.put("pn", Base64.encodeToString(it.first, Base64.NO_WRAP))
            o.put("pct", Base64.encodeToString(it.second, Base64.NO_WRAP))
        }
        msg.replyToMessageId?.takeIf { it.isNotBlank() }?.let { rid ->
            o.put("replyTo", rid)
        }
        messagesArr.put(o)
        built++
        onProgress?.invoke(built, totalSteps)
    }
    val created = System.currentTimeMillis()
    val f = identity.publicKeyHex
    if (isCancelledOrInactive(isCancelled, scope)) throw CancellationException()
    // The soft limit is measured on the messages array alone, not the whole v1 envelope.
    if (messagesArr.toString().length <= PostalImportExport.INLINE_JSON_SOFT_MAX_CHARS) {
        onProgress?.invoke(totalSteps, totalSteps)
        val v1 = JSONObject().apply {
            put("v", PostalImportExport.POSTAL_V1)
            put("from", f)
            put("to", to)
            put("created", created)
            put("messages", messagesArr)
        }.toString()
        return MessengerRepository.PostalShareExport.AsJson(v1)
    }
    val v2 = PostalImportExport.buildPostalV2Json(f, to, created, messagesArr)
    if (isCancelledOrInactive(isCancelled, scope)) throw CancellationException()
    // A v2 string longer than 2_500_000 characters falls through to the ZIP path.
    if (v2.length <= 2_500_000) {
        onProgress?.invoke(totalSteps, totalSteps)
        return MessengerRepository.PostalShareExport.AsJson(v2)
    }
    if (isCancelledOrInactive(isCancelled, scope)) throw CancellationException()
    val zipBytes = PostalImportExport.buildPostalZipBytes(f, to, created, messagesArr)
    onProgress?.invoke(totalSteps, totalSteps)
    // The name uses the first 12 characters of the normalized peer key and the creation time.
    val out = File(app.cacheDir, "postal_export_${to.take(12)}_${created}.zip")
    out.writeBytes(zipBytes)
    return MessengerRepository.PostalShareExport.AsZipFile(out)
}
