/*
 * Stores the peer's preview-hiding and silent flags from the two state values; repository errors
 * are discarded without feedback.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.data.MessengerRepository

internal suspend fun setNotificationStyle(
    repo: MessengerRepository,
    peer: String,
    hideNotifPreview: MutableState<Boolean>,
    silentNotif: MutableState<Boolean>,
) {
    runCatching {
        repo.setContactNotificationStyle(peer, hideNotifPreview.value, silentNotif.value)
    }
}
