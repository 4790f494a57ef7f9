package ru.lormetor.unlimited.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessengerRepository

internal fun clearReplyAndNotifyOffline(
    replyingTo: MutableState<MessageEntity?>,
    repo: MessengerRepository,
    context: Context,
) {
    // The reply target is always dropped; the offline toast shows only when needed.
    replyingTo.value = null
    toastOfflineQueuedIfNeeded(repo, context)
}
