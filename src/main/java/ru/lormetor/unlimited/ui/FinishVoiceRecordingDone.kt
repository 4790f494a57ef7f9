package ru.lormetor.unlimited.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessengerRepository

internal class FinishVoiceRecordingDone(
    private val replyingTo: MutableState<MessageEntity?>,
    private val repo: MessengerRepository,
    private val context: Context,
) {
    /**
     * Same order as a successful image send: clear the reply target, then show the offline-queue
     * toast.
     */
    operator fun invoke() {
        setChatReplyingTo(replyingTo, null)
        toastOfflineQueuedIfNeeded(repo, context)
    }
}
