/*
 * Runs a manual purge of attachments older than the day count kept in the shared state and reports
 * the outcome through the shared status and storage states.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository

internal suspend fun purgeOldAttachments(
    context: Context,
    repository: MessengerRepository,
    attachPurgeDays: MutableIntState,
    status: MutableState<String>,
    storage: MutableState<MessengerRepository.StorageUsage?>,
) {
    val days = settingsAttachPurgeDays(attachPurgeDays)
    // A count of zero or less stops with a hint before the repository is called, so with the 0
    // chip selected nothing is purged.
    if (days <= 0) {
        status.setSettingsStatus(context.getString(R.string.settings_attach_purge_need_days))
        return
    }
    // A failed purge shows its exception message or a generic fallback, and storage is measured
    // again only after a successful purge.
    runCatching {
        repository.purgeAttachmentsOlderThanDays(days)
    }.fold(
        onSuccess = { count ->
            setStorageUsage(storage, repository.measureStorageUsage())
            status.setSettingsStatus(context.getString(R.string.settings_attach_purge_done, count))
        },
        onFailure = { e ->
            status.setSettingsStatus(
                e.message ?: context.getString(R.string.settings_attach_purge_fail),
            )
        },
    )
}
