/*
 * Reads a content URI into memory and sends it to one peer as an attachment, passing progress and
 * the outcome back to the UI. The size limit is checked against the provider's reported size and
 * again after reading. Progress is posted through a Handler, and the follow-up calls switch to the
 * main dispatcher.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.net.Uri
import android.os.Handler
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessageEnvelope
import ru.lormetor.unlimited.data.MessengerRepository

internal suspend fun sendAttachmentFromUri(
    context: Context,
    uri: Uri,
    repo: MessengerRepository,
    peer: String,
    replyingTo: MutableState<MessageEntity?>,
    transferProgressMainHandler: Handler,
    transferProgress: MutableState<Pair<Int, Int>?>,
) {
    val cr = context.contentResolver
    // A null or blank type from the provider falls back to "application/octet-stream".
    val mime = cr.getType(uri)?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
    val fileName = cr.displayNameForUri(uri)
    // The whole file is read into memory, unless the provider already reports it over the limit;
    // a stream that cannot be opened ends the attach silently.
    val bytes = if (cr.knownSizeForUri(uri) > MessageEnvelope.MAX_ATTACHMENT_BYTES) null else cr.openInputStream(uri)?.use { it.readBytes() } ?: return
    // Attachments are limited to 32 MiB
    if (bytes == null || bytes.size > MessageEnvelope.MAX_ATTACHMENT_BYTES) {
        withContext(Dispatchers.Main) { toastFileTooLarge(context) }
        return
    }
    // runCatching also catches CancellationException, which onFailure filters out, so a cancelled
    // send shows no error toast.
    runCatching {
        // onProgress may fire off the main thread, so each (done, total) pair is posted through
        // the handler and transferProgress is written only on that handler's thread.
        repo.sendAttachment(
            toAddress = peer,
            fileBytes = bytes,
            mime = mime,
            fileName = fileName,
            caption = null,
            replyToMsgId = replyingTo.value?.id,
            onProgress = { d, t ->
                transferProgressMainHandler.post { transferProgress.value = d to t }
            },
        )
    }.onSuccess {
        withContext(Dispatchers.Main) { clearReplyAndNotifyOffline(replyingTo, repo, context) }
    }.onFailure { e ->
        if (e is CancellationException) return@onFailure
        withContext(Dispatchers.Main) { toastSendError(context, e) }
    }
}
