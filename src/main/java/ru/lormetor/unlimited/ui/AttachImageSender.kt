/*
 * Reads an image from a content URI and sends it as an attachment to the peer, with the current
 * reply target and live progress. The size limit is checked before reading and again after the
 * repository's compression step, since compression may change the size. Toasts and reply-state
 * changes run on the main thread. Progress updates are posted through the given handler.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.net.Uri
import android.os.Handler
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessageEnvelope
import ru.lormetor.unlimited.data.MessengerRepository

internal class AttachImageSender(
    private val context: Context,
    private val uri: Uri,
    private val repo: MessengerRepository,
    private val peer: String,
    private val replyingTo: MutableState<MessageEntity?>,
    private val transferProgressMainHandler: Handler,
    private val transferProgress: MutableState<Pair<Int, Int>?>,
) {
    suspend operator fun invoke() {
        val cr = context.contentResolver
        // A missing or blank type falls back to image/jpeg, which still allows the JPEG path
        // below.
        val sourceMime = cr.getType(uri)?.takeIf { it.isNotBlank() } ?: "image/jpeg"
        val name = cr.displayNameForUri(uri)
        // An unreadable stream ends the send silently, with no toast; a file the provider already
        // reports over the limit is not read.
        val raw = if (cr.knownSizeForUri(uri) > MessageEnvelope.MAX_ATTACHMENT_BYTES) null else cr.openInputStream(uri)?.use { it.readBytes() } ?: return
        // A null here only comes from the provider's reported size exceeding the limit, because an
        // unreadable stream has already returned.
        if (raw == null || raw.size > MessageEnvelope.MAX_ATTACHMENT_BYTES) {
            withContext(Dispatchers.Main) { attachImageTooLargeToast(context) }
            return
        }
        // A compression failure or a null result falls back to the original bytes, so the identity
        // check below then chooses the source format.
        val jpegBytes = runCatching {
            repo.compressOutgoingPhoto(raw, sourceMime)
        }.getOrNull() ?: raw
        // Sent as JPEG only when compression produced new bytes for a non-GIF image
        val useJpeg = jpegBytes !== raw && sourceMime.startsWith("image/", ignoreCase = true) &&
            !sourceMime.equals("image/gif", ignoreCase = true)
        val mime = if (useJpeg) {
            "image/jpeg"
        } else {
            sourceMime
        }
        val fileName =
            if (useJpeg) {
                // For example, "photo.png" becomes "photo.jpg", a name with no dot keeps the whole
                // name, and ".png" becomes "image.jpg".
                name.substringBeforeLast('.').ifBlank { "image" } + ".jpg"
            } else {
                name.ifBlank { "image.jpg" }
            }
        if (jpegBytes.size > MessageEnvelope.MAX_ATTACHMENT_BYTES) {
            withContext(Dispatchers.Main) { attachImageTooLargeToast(context) }
            return
        }
        runCatching {
            repo.sendAttachment(
                toAddress = peer,
                fileBytes = jpegBytes,
                mime = mime,
                fileName = fileName,
                caption = null,
                replyToMsgId = replyingTo.value?.id,
                voiceDurationMs = null,
            ) { done, total ->
                transferProgressMainHandler.post {
                    // The callback's done and total counts are posted through the handler so the
                    // state update runs where the handler's looper runs.
                    setChatTransferProgress(transferProgress, done to total)
                }
            }
        }.onSuccess {
            withContext(Dispatchers.Main) {
                // The reply target is cleared only after a successful send, so a failed send keeps
                // it for a retry.
                setChatReplyingTo(replyingTo, null)
                toastOfflineQueuedIfNeeded(repo, context)
            }
        }.onFailure { e ->
            if (e is CancellationException) return@onFailure
            // Failures other than cancellation show the error toast, and cancellation returns
            // early without one.
            withContext(Dispatchers.Main) { attachImageErrorToast(context, e) }
        }
    }
}
