/*
 * Works as a no-argument click callback that launches a coroutine in the supplied scope, so the
 * repository lookup runs there rather than in the caller. On success it nulls four viewer states
 * and then starts playback by path; on failure it shows a short toast.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessengerRepository

/** Колбэк: получить файл вложения и открыть встроенный плеер ([VideoInlinePlaybackHost]). */
internal class OpenInlineVideoAction(
    private val scope: CoroutineScope,
    private val repo: MessengerRepository,
    private val msg: MessageEntity,
    private val context: Context,
    private val playingVideoNoteId: MutableState<String?>,
    private val imageViewerPath: MutableState<String?>,
    private val pdfViewerPath: MutableState<String?>,
    private val imageViewerCaption: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A returned file that is missing on disk counts as no file, so the toast branch runs.
            val f = repo.materializeAttachmentFile(msg)?.takeIf { it.exists() }
            if (f != null) {
                // Resets the other viewer states before opening playback.
                playingVideoNoteId.value = null
                imageViewerPath.value = null
                pdfViewerPath.value = null
                imageViewerCaption.value = null
                VideoInlinePlaybackHost.open(f.absolutePath)
            } else {
                Toast.makeText(context, "Нет данных файла", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
