package ru.lormetor.unlimited.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import ru.lormetor.unlimited.data.MessengerRepository

/**
 * Hands a postal package or chat backup to another app: JSON as shared text (which this app's
 * own share target imports), a ZIP file as a stream through the FileProvider.
 */
fun sharePostalExport(context: Context, export: MessengerRepository.PostalShareExport, title: String) {
    // JSON travels inline as text; a ZIP travels as a content URI, because a file path cannot be
    // opened by another app.
    val send = when (export) {
        is MessengerRepository.PostalShareExport.AsJson -> Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, export.json)
        is MessengerRepository.PostalShareExport.AsZipFile -> Intent(Intent.ACTION_SEND)
            .setType("application/zip")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", export.file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // NEW_TASK lets this start from a Context that is not an Activity.
    context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
