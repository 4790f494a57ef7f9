package ru.lormetor.unlimited.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessengerRepository

/**
 * Clears the reply target only after a successful send, then may tell the user that the message
 * was queued offline.
 */
internal fun attachImageSendDone(
    replyingTo: MutableState<MessageEntity?>,
    repo: MessengerRepository,
    context: Context,
) {
    replyingTo.value = null
    toastOfflineQueuedIfNeeded(repo, context)
}
