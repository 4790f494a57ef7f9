/*
 * Renders one settings card that manages automatic cleanup of old attachments. It shows hints, the
 * time and count of the last purge, the day choices, and a button that runs a purge immediately.
 * The caller owns the state holders and passes them in. The card reads attachPurgeDays and
 * purgeStats during composition, so later changes to them redraw it. It hands attachPurgeDays and
 * status to SettingsAttachPurgeFlowContent, and the button hands those plus storage to
 * purgeOldAttachments in a launched coroutine.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository

/**
 * Holds no state of its own: every value it shows or changes lives in the MutableState objects
 * supplied by the caller, which can share them with other settings items.
 */
internal class SettingsAttachItem(
    private val scope: CoroutineScope,
    private val context: Context,
    private val repository: MessengerRepository,
    private val attachPurgeDays: MutableIntState,
    private val purgeStats: MutableState<Pair<Long, Int>?>,
    private val status: MutableState<String>,
    private val storage: MutableState<MessengerRepository.StorageUsage?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
                Card(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(stringResource(R.string.settings_attach_auto_purge_title), style = MaterialTheme.typography.titleSmall)
                        Text(
                            stringResource(R.string.settings_attach_auto_purge_hint),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Only exactly 0 adds the extra "off" hint; any other value, including a
                        // negative one, adds nothing here.
                        if (attachPurgeDays.intValue == 0) {
                            Text(
                                stringResource(R.string.settings_attach_purge_off_hint),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Built once while the card stays in composition, so it keeps the default
                        // locale from that moment until the card leaves and re-enters composition.
                        val purgeDateFmt = remember {
                            DateFormat.getDateTimeInstance(
                                DateFormat.SHORT,
                                DateFormat.SHORT,
                                Locale.getDefault(),
                            )
                        }
                        // The pair is read as a timestamp in epoch milliseconds, as Date(long)
                        // expects, and the number of deleted items. For example, a pair with a
                        // count of 3 shows the formatted date and 3. A null value falls through to
                        // the "never" text instead.
                        purgeStats.value?.let { (tsMs, deleted) ->
                            Text(
                                stringResource(
                                    R.string.settings_attach_purge_last_fmt,
                                    purgeDateFmt.format(Date(tsMs)),
                                    deleted,
                                ),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        } ?: Text(
                            stringResource(R.string.settings_attach_purge_last_never),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The day options and their writes to attachPurgeDays and status are
                            // handled by this shared composable; the FlowRow wraps them onto
                            // further lines when the width runs out.
                            SettingsAttachPurgeFlowContent(
                                repository = repository,
                                context = context,
                                attachPurgeDays = attachPurgeDays,
                                status = status
                            )
                        }
                        // The lambda is remembered against scope, context and repository only, so
                        // TextButton keeps one onClick instance across recompositions; the state
                        // holders are read inside purgeOldAttachments when it runs, so they need
                        // not be keys.
                        val runAttachPurge = remember<() -> Unit>(scope, context, repository) {
                            {
                                // The coroutine belongs to the supplied scope, not to this
                                // composition, so it keeps running if the card scrolls away. Each
                                // tap starts a separate launch.
                                scope.launch {
                                    purgeOldAttachments(context, repository, attachPurgeDays, status, storage)
                                }
                            }
                        }
                        TextButton(onClick = runAttachPurge) {
                            Text(stringResource(R.string.settings_attach_purge_run_now))
                        }
                        // Placed last, so the storage explanation appears under the manual purge
                        // button.
                        Text(
                            stringResource(R.string.settings_storage_explanation),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

    }
}
