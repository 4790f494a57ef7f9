/*
 * Sends the typed text to a peer, quoting the message being replied to if one is set, and shows a
 * toast on failure.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessengerRepository

internal suspend fun sendDraft(
    repo: MessengerRepository,
    peer: String,
    text: String,
    replyingTo: MutableState<MessageEntity?>,
    draft: MutableState<String>,
    context: Context,
) {
    runCatching {
        repo.sendMessage(peer, text, replyTo = replyingTo.value?.id)
    }.onSuccess {
        draft.value = ""
        repo.setChatDraft(peer, "")
        replyingTo.value = null
        toastOfflineQueuedIfNeeded(repo, context)
    }.onFailure {
        Toast.makeText(context, it.message ?: "Не удалось отправить", Toast.LENGTH_LONG).show()
    }
}
