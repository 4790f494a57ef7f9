/*
 * Opens the in-app image viewer for one chat message. It looks the message up by id, has the
 * repository produce its attachment as a local file, closes inline video and any open PDF, then
 * sets the caption and file path in the caller's Compose state.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessageEnvelope
import ru.lormetor.unlimited.data.MessengerRepository

internal suspend fun openImageViewer(
    envelopes: SnapshotStateMap<String, MessageEnvelope>,
    repo: MessengerRepository,
    messages: State<List<MessageEntity>>,
    messageId: String,
    context: Context,
    playingVideoNoteId: MutableState<String?>,
    pdfViewerPath: MutableState<String?>,
    imageViewerCaption: MutableState<String?>,
    imageViewerPath: MutableState<String?>,
) {
    // Returns without feedback if the id is not in the current list.
    val msg = messages.value.firstOrNull { it.id == messageId } ?: return
    val env = envelopes[msg.id]
    val f = repo.materializeAttachmentFile(msg)
    if (f == null || !f.exists()) {
        Toast.makeText(context, "Нет данных файла", Toast.LENGTH_SHORT).show()
        return
    }
    playingVideoNoteId.value = null
    VideoInlinePlaybackHost.close()
    pdfViewerPath.value = null
    // Blank or whitespace-only envelope text gives a null caption, not an empty one.
    imageViewerCaption.value = env?.text?.trim()?.takeIf { it.isNotEmpty() }
    imageViewerPath.value = f.absolutePath
}
