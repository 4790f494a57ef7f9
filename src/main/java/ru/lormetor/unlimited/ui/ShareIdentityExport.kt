/*
 * Writes the password-encrypted identity JSON to a new file in the app's private exports
 * directory, exposes it through a FileProvider URI and opens a share chooser for it, with failures
 * reported through the status state.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.core.content.FileProvider
import java.io.File
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.R

/**
 * Сохраняет бэкап во внутреннее хранилище приложения и открывает системное окно «Поделиться».
 */
internal suspend fun shareIdentityExport(
    repository: MessengerRepository,
    context: Context,
    identityExportPwd: MutableState<String>,
    status: MutableState<String>,
) {
    val pwd by identityExportPwd
    runCatching {
        val json = repository.exportIdentityEncryptedJson(pwd)
        val dir = File(context.filesDir, "exports").apply { mkdirs() }
        // The millisecond timestamp gives each export its own file name, so earlier exports are
        // kept rather than overwritten.
        val f = File(dir, "covert_identity_${System.currentTimeMillis()}.json")
        f.writeText(json)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)
        val send =
            Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this flag, the receiving app could not read the content URI of the
                // private file.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        context.startActivity(
            Intent.createChooser(send, context.getString(R.string.settings_identity_share_file)),
        )
    }.onFailure { e ->
        status.value = e.message ?: context.getString(R.string.settings_identity_export_file_fail)
    }
}
