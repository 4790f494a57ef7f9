package ru.lormetor.unlimited.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessengerRepository

/** After a video note was sent: clear the in-flight reply and, if needed, hint that
 *  the note was queued for later delivery. */
internal fun startVideoCircleReplyReset(replyingTo: MutableState<MessageEntity?>, repo: MessengerRepository, context: Context) {
    // Cleared only after a successful send, so a failure keeps the reply target for a retry.
    replyingTo.value = null
    toastOfflineQueuedIfNeeded(repo, context)
}
