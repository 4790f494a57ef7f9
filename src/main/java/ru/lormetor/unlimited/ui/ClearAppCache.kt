/*
 * Empties the app cache, then re-measures storage and posts a cleared-cache message for the
 * settings screen.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository

/** Called from app on cache clear. */
suspend fun clearAppCacheAndRefresh(
    repository: MessengerRepository,
    context: Context,
    storage: MutableState<MessengerRepository.StorageUsage?>,
    status: MutableState<String>
) {
    // Any thrown failure returns at once, so storage and status keep their old values.
    runCatching { repository.clearAppCache() }.onFailure { return }
    // Measured after clearing so the figures show the freed space.
    val usage = repository.measureStorageUsage()
    setStorageUsage(storage, usage)
    status.setSettingsStatus(context.getString(R.string.settings_storage_cleared_cache))
}
