/*
 * Deletes the attachments directory, then refreshes the storage figures and shows a cleared-media
 * status.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository

/** Called from app on attachments clear. */
suspend fun clearAttachmentsAndRefresh(
    repository: MessengerRepository,
    context: Context,
    storage: MutableState<MessengerRepository.StorageUsage?>,
    status: MutableState<String>
) {
    // On failure this exits early, leaving storage and status untouched.
    runCatching { repository.clearAttachmentsDirectory() }.onFailure { return }
    // Not wrapped, so an exception here reaches the caller after the delete succeeded.
    val usage = repository.measureStorageUsage()
    setStorageUsage(storage, usage)
    status.setSettingsStatus(context.getString(R.string.settings_storage_cleared_media))
}
