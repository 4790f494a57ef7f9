package ru.lormetor.unlimited.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessengerRepository

/**
 * Clears the reply target, then may tell the user that the message was queued offline. Called only
 * after a successful send, so a failure keeps the reply target for a retry.
 */
internal fun clearReplyAndNotifyOffline(
    replyingTo: MutableState<MessageEntity?>,
    repo: MessengerRepository,
    context: Context,
) {
    // The reply target is always dropped; the offline toast shows only when needed.
    replyingTo.value = null
    toastOfflineQueuedIfNeeded(repo, context)
}
