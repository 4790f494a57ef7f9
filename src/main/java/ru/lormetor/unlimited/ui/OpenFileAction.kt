/*
 * Opens a message's attachment in another app: on invoke a coroutine asks the repository for a
 * local file, wraps it in a FileProvider content URI and starts an ACTION_VIEW intent. When there
 * is no file, or no app can take the intent, it shows a short toast instead.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessageEnvelope
import ru.lormetor.unlimited.data.MessengerRepository

internal class OpenFileAction(
    private val scope: CoroutineScope,
    private val repo: MessengerRepository,
    private val msg: MessageEntity,
    private val env: MessageEnvelope?,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val f = repo.materializeAttachmentFile(msg)
            if (f != null && f.exists()) {
                // Without an envelope or a MIME the generic binary type is used, so any viewer may
                // be offered.
                val mime = env?.mime ?: "application/octet-stream"
                // The authority must match the app's FileProvider declaration or the URI cannot be
                // built.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, mime)
                    // Lets the receiving app read the content URI; without it the viewer cannot
                    // open the file.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                runCatching { context.startActivity(intent) }
                    .onFailure {
                        Toast.makeText(context, "Нечем открыть файл", Toast.LENGTH_SHORT).show()
                    }
            } else {
                Toast.makeText(context, "Нет данных файла", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
