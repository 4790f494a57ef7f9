/*
 * Opens a message's attachment in the PDF viewer: a coroutine asks the repository to materialize
 * the attachment as a file and publishes its absolute path to shared Compose state for the viewer.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessengerRepository

internal class OpenPdfAttachmentAction(
    private val scope: CoroutineScope,
    private val repo: MessengerRepository,
    private val msg: MessageEntity,
    private val context: Context,
    private val pdfViewerPath: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val file = repo.materializeAttachmentFile(msg)
            // A null file and a file missing on disk both end in a short toast, and the viewer
            // path keeps its previous value.
            if (file != null && file.exists()) pdfViewerPath.value = file.absolutePath
            else Toast.makeText(context, "Нет данных файла", Toast.LENGTH_SHORT).show()
        }
    }
}
