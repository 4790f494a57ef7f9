/*
 * Opens an image attachment in the in-app viewer: on invoke a coroutine materializes the
 * attachment file, then stops any video note, closes inline video playback and clears the PDF
 * viewer before pointing the image viewer at the file. Without a file it shows a short toast.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessageEnvelope
import ru.lormetor.unlimited.data.MessengerRepository

internal class OpenImageAction(
    private val scope: CoroutineScope,
    private val repo: MessengerRepository,
    private val msg: MessageEntity,
    private val env: MessageEnvelope?,
    private val context: Context,
    private val playingVideoNoteId: MutableState<String?>,
    private val pdfViewerPath: MutableState<String?>,
    private val imageViewerCaption: MutableState<String?>,
    private val imageViewerPath: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val f = repo.materializeAttachmentFile(msg)
            if (f != null && f.exists()) {
                playingVideoNoteId.value = null
                VideoInlinePlaybackHost.close()
                pdfViewerPath.value = null
                // The caption is the envelope text, trimmed, or null when it is missing or blank;
                // for example "  " gives null. It is assigned before the path changes.
                imageViewerCaption.value = env?.text?.trim()?.takeIf { it.isNotEmpty() }
                imageViewerPath.value = f.absolutePath
            } else {
                Toast.makeText(context, "Нет данных файла", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
