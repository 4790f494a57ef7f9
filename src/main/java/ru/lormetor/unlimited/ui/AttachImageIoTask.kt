/*
 * Runs an image attachment send on the IO dispatcher by building an AttachImageSender from the
 * same arguments and invoking it. The caller suspends until the whole send finishes, including the
 * sender's own switches to the main thread for toasts and state updates.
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

internal class AttachImageIoTask(
    private val context: Context,
    private val uri: Uri,
    private val repo: MessengerRepository,
    private val peer: String,
    private val replyingTo: MutableState<MessageEntity?>,
    private val transferProgressMainHandler: Handler,
    private val transferProgress: MutableState<Pair<Int, Int>?>,
) {
    suspend operator fun invoke() {
        // The sender reads the content stream synchronously, so this switch keeps that work off
        // the caller's thread.
        withContext(Dispatchers.IO) {
            AttachImageSender(
                context = context,
                uri = uri,
                repo = repo,
                peer = peer,
                replyingTo = replyingTo,
                transferProgressMainHandler = transferProgressMainHandler,
                transferProgress = transferProgress,
            ).invoke()
        }
    }
}
