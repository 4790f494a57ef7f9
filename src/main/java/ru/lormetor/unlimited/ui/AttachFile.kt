/*
 * Suspending entry point for sending a picked file to a peer; all reading, size checks, sending
 * and user feedback happen in sendAttachmentFromUri.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.net.Uri
import android.os.Handler
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessengerRepository

internal suspend fun attachFile(
    context: Context,
    uri: Uri,
    repo: MessengerRepository,
    peer: String,
    replyingTo: MutableState<MessageEntity?>,
    transferProgressMainHandler: Handler,
    transferProgress: MutableState<Pair<Int, Int>?>,
) {
    // Reading the stream and sending both block, so they run on IO, and this call returns only
    // after the send has finished.
    withContext(Dispatchers.IO) {
        sendAttachmentFromUri(
            context = context,
            uri = uri,
            repo = repo,
            peer = peer,
            replyingTo = replyingTo,
            transferProgressMainHandler = transferProgressMainHandler,
            transferProgress = transferProgress,
        )
    }
}
