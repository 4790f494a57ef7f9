/*
 * Exports the identity as password-encrypted JSON from the repository, copies it to the clipboard
 * and writes the result into the shared status state.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.R

/** Копирует строку JSON бэкапа в буфер обмена. */
internal suspend fun copyIdentityExport(
    repository: MessengerRepository,
    clipboard: ClipboardManager,
    context: Context,
    identityExportPwd: MutableState<String>,
    status: MutableState<String>,
) {
    val pwd by identityExportPwd
    // Any exception from exporting or copying is caught here, and its message, or a fallback
    // string when it has none, becomes the status.
    runCatching {
        val json = repository.exportIdentityEncryptedJson(pwd)
        clipboard.setText(AnnotatedString(json))
        status.value = context.getString(R.string.settings_identity_export_copied)
    }.onFailure { e ->
        status.value = e.message ?: context.getString(R.string.settings_identity_export_fail)
    }
}
