/*
 * Thin getters and setters over the Compose state holders of the Settings screen. Each one reads
 * or writes the holder's value, or intValue for the purge days, so the cards make named calls
 * instead of touching state directly. Writing a value makes Compose recompose every reader of that
 * holder.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.data.MessengerRepository

// Accessors of the Settings screen's state holders, under the names the cards call.

internal fun settingsAttachPurgeDays(state: MutableIntState): Int = state.intValue

internal fun setSettingsAttachPurgeDays(state: MutableIntState, days: Int) {
    state.intValue = days
}

/** The one status line of the Settings screen. */
internal fun MutableState<String>.setSettingsStatus(text: String) {
    value = text
}

internal fun setStorageUsage(storage: MutableState<MessengerRepository.StorageUsage?>, usage: MessengerRepository.StorageUsage) {
    storage.value = usage
}

internal fun MutableState<String>.getSettingsIdentityImportJson(): String = value

internal fun MutableState<String>.getSettingsIdentityImportPwd(): String = value

internal fun MutableState<String>.setSettingsIdentityImportJson(v: String) {
    value = v
}

internal fun MutableState<String>.setSettingsIdentityImportPwd(v: String) {
    value = v
}

internal fun MutableState<String>.getSettingsImportText(): String = value

internal fun MutableState<Boolean>.setSettingsImportOpen(v: Boolean) {
    value = v
}
