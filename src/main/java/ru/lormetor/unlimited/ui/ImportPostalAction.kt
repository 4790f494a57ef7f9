/*
 * Checks the pasted package text, passes it to the import callback and turns the returned message
 * count or error into a status line. The import dialog closes whichever branch runs.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.runtime.MutableState

internal suspend fun importPostalAction(
    importText: MutableState<String>,
    status: MutableState<String>,
    importOpen: MutableState<Boolean>,
    onImportPostal: suspend (String) -> Int,
) {
    val raw = importText.getSettingsImportText().trim()
    // Input that is blank after trimming never reaches the callback.
    if (raw.isEmpty()) {
        status.setSettingsStatus("Вставьте текст JSON пакета")
        importOpen.setSettingsImportOpen(false)
        return
    }
    // Zero imported messages is reported as a key mismatch.
    runCatching { onImportPostal(raw) }.onSuccess { n ->
        status.setSettingsStatus(
            if (n > 0) "Импортировано сообщений: $n"
            else "Пакет не для вашего ключа: в JSON поле «to» должно совпадать с вашим публичным ключом.",
        )
    }.onFailure { e ->
        status.setSettingsStatus(e.message?.takeIf { it.isNotBlank() } ?: "Неверный формат JSON или пакета")
    }
    importOpen.setSettingsImportOpen(false)
}
