package ru.lormetor.unlimited

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import ru.lormetor.unlimited.update.InAppUpdateController
import ru.lormetor.unlimited.update.RemoteUpdater

/** Label of the postal import's cancel button. */
internal val postalImportCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.postal_import_progress_cancel)) }

/** Labels of the Play update prompt's buttons. */
internal val updateDialogPositiveLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.update_dialog_positive)) }
internal val updateDialogNegativeLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.update_dialog_negative)) }

/** Labels of the restart prompt's buttons, once a flexible update is downloaded. */
internal val updateRestartPositiveLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.update_restart_positive)) }
internal val updateRestartNegativeLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.update_restart_negative)) }

/** The Play update offer, then (for a flexible update) the restart prompt once it is downloaded. */
@Composable
internal fun PlayUpdatePrompts(
    appUpdate: InAppUpdateController,
    updateFlowLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    updateOffer: MutableState<InAppUpdateController.Offer?>,
    restartAfterDownload: MutableState<Boolean>,
) {
    val offer = updateOffer.value
    if (restartAfterDownload.value) {
        AlertDialog(
            onDismissRequest = { restartAfterDownload.value = false },
            title = { Text(stringResource(R.string.update_restart_title)) },
            text = { Text(stringResource(R.string.update_restart_message)) },
            confirmButton = { CompleteUpdateButton(appUpdate, restartAfterDownload).invoke() },
            dismissButton = { DismissRestartButton(restartAfterDownload).invoke() },
        )
    } else if (offer != null) {
        AlertDialog(
            onDismissRequest = { updateOffer.value = null },
            title = { Text(stringResource(R.string.update_dialog_title)) },
            text = { Text(stringResource(R.string.update_dialog_message)) },
            confirmButton = {
                UpdateStartButton(offer, appUpdate, updateFlowLauncher, updateOffer, restartAfterDownload).invoke()
            },
            dismissButton = { OfferDismissButton(updateOffer).invoke() },
        )
    }
}

/** The sideload offer from the remote manifest: version, notes, download progress. */
@Composable
internal fun RemoteUpdatePrompt(
    activity: MainActivity,
    remoteOffer: MutableState<RemoteUpdater.Offer?>,
    pendingRemoteOffer: MutableState<RemoteUpdater.Offer?>,
    remoteDownloading: MutableState<Boolean>,
    remoteDownloadPct: MutableState<Int?>,
) {
    val offer = remoteOffer.value ?: return
    val scope = rememberCoroutineScope()
    val downloading = remoteDownloading.value
    AlertDialog(
        onDismissRequest = { if (!downloading) remoteOffer.value = null },
        title = { Text(stringResource(R.string.remote_update_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.remote_update_message))
                Text(offer.versionName, style = MaterialTheme.typography.titleMedium)
                offer.notes?.let { notes ->
                    Text(stringResource(R.string.remote_update_notes_label), style = MaterialTheme.typography.labelMedium)
                    Text(notes, style = MaterialTheme.typography.bodySmall)
                }
                if (downloading) {
                    Text(stringResource(R.string.remote_update_downloading))
                    val pct = remoteDownloadPct.value
                    if (pct == null) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    } else {
                        LinearProgressIndicator(progress = { pct / 100f }, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !downloading,
                onClick = {
                    scope.launch {
                        enqueueRemoteDownload(
                            offer, activity, remoteDownloading, remoteDownloadPct,
                            ContextCompat.getMainExecutor(activity), activity, remoteOffer, pendingRemoteOffer,
                        )
                    }
                },
            ) {
                // Until installs from this app are allowed, the button leads to that setting first.
                val label = if (RemoteUpdater.cannotInstallPackagesYet(activity.packageManager)) {
                    R.string.remote_update_open_settings
                } else {
                    R.string.remote_update_download
                }
                Text(stringResource(label))
            }
        },
        dismissButton = {
            TextButton(enabled = !downloading, onClick = { remoteOffer.value = null }) {
                Text(stringResource(R.string.remote_update_later))
            }
        },
    )
}
