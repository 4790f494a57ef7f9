/*
 * Commits a pending key rotation in the repository and reports the outcome through the shared
 * status state.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository

internal suspend fun commitKeyRotationAction(
    repo: MessengerRepository,
    ctx: Context,
    status: MutableState<String>,
) {
    runCatching {
        repo.commitKeyRotation()
    }.onSuccess {
        // The fingerprint is read only after the commit succeeds, so the message shows it as it
        // stands after the commit.
        status.setSettingsStatus(ctx.getString(R.string.settings_key_rotation_success, repo.myFingerprint()))
    }.onFailure { e ->
        status.setSettingsStatus(e.message ?: ctx.getString(R.string.settings_key_rotation_fail))
    }
}
