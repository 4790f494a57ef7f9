/*
 * Imports an encrypted identity from pasted JSON and a password, and writes the result into the
 * status state. Both input fields are cleared only when the import succeeds, so a failed attempt
 * leaves them for correction.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.data.importIdentityEncryptedJson

internal suspend fun importIdentityAction(
    repo: MessengerRepository,
    identityImportJson: MutableState<String>,
    identityImportPwd: MutableState<String>,
    ctx: Context,
    status: MutableState<String>,
) {
    runCatching {
        // The JSON is trimmed before import, but the password is passed exactly as typed.
        repo.importIdentityEncryptedJson(identityImportJson.getSettingsIdentityImportJson().trim(), identityImportPwd.getSettingsIdentityImportPwd())
    }.onSuccess {
        status.setSettingsStatus(ctx.getString(R.string.settings_identity_import_ok))
        identityImportJson.setSettingsIdentityImportJson("")
        identityImportPwd.setSettingsIdentityImportPwd("")
    }.onFailure { e ->
        status.setSettingsStatus(e.message ?: ctx.getString(R.string.settings_identity_import_fail))
    }
}
