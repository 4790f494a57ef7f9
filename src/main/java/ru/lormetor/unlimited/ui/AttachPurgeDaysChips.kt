/*
 * Draws one FilterChip per fixed day count inside a FlowRow, and a chip shows as selected when the
 * shared day count equals its value. A click stores the value in the repository, then mirrors it
 * into the shared state and posts a saved message to the shared status.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository

/** Ряд чипов выбора срока автоочистки вложений (в днях). */
internal class AttachPurgeDaysChips(
    private val repo: MessengerRepository,
    private val context: Context,
    private val attachPurgeDays: MutableIntState,
    private val status: MutableState<String>,
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // 0 is offered alongside the positive counts, and the manual purge refuses to run while it
        // is chosen.
        for (d in listOf(0, 7, 30, 90, 365)) {
            val selected = settingsAttachPurgeDays(attachPurgeDays) == d
            FilterChip(
                selected = selected,
                onClick = {
                    repo.setAttachmentAutoPurgeMaxAgeDays(d)
                    setSettingsAttachPurgeDays(attachPurgeDays, d)
                    status.setSettingsStatus(
                        context.getString(R.string.settings_attach_auto_purge_saved),
                    )
                },
                label = { AttachPurgeDaysLabel(d, context) },
            )
        }
    }
}
