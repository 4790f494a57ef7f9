/*
 * Builds a dialog for sending one picked file to one scanned Bluetooth LE peer through the mesh
 * relay host. The confirm button takes the picked Uri, the selected ScanResult and the relay host
 * registered on MeshRelayService, then starts runBlePostalSend in the dialog's coroutine scope.
 * runBlePostalSend reads the file on the IO dispatcher, checks its size, hands the bytes to the
 * relay and posts progress and the final result through a main-looper Handler. Those callbacks
 * update the dialog's Compose state. The sending flag is shared state that locks every button and
 * outside dismissal until the relay reports success or failure.
 */
package ru.lormetor.unlimited.ui

import android.bluetooth.le.ScanResult
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.mesh.MeshRelayService
import ru.lormetor.unlimited.mesh.ble.MeshBleFraming
import ru.lormetor.unlimited.mesh.ble.MeshBleRelayHost

/**
 * Shows the peer list, the file picker entry and a percentage while sending; the caller supplies
 * peers and fileUri and reopens the picker through onPickFile.
 */
@Composable
fun BlePostalSendDialog(
    repo: MessengerRepository,
    peers: List<ScanResult>,
    fileUri: Uri?,
    onPickFile: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Remembered so every recomposition posts to the same main-thread Handler, which keeps the
    // state writes made by the send callbacks on the main thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    var selected by remember { mutableStateOf<ScanResult?>(null) }
    var sending by remember { mutableStateOf(false) }
    var sendProgress by remember { mutableStateOf(0f) }
    var error by remember { mutableStateOf<String?>(null) }
    // Dismissal from outside the dialog or the back gesture is ignored while a send is running.
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !sending && fileUri != null && selected != null,
                onClick = {
                    val uri = fileUri ?: return@TextButton
                    val peer = selected ?: return@TextButton
                    val relay = MeshRelayService.relayHostRef ?: return@TextButton
                    sending = true
                    error = null
                    sendProgress = 0f
                    scope.launch {
                        // The click returns before touching any state when
                        // MeshRelayService.relayHostRef is null, even though the button looks
                        // enabled. Otherwise sending becomes true before the coroutine starts, so
                        // the buttons lock at once. onDone clears sending and closes the dialog.
                        // onError keeps the dialog open with the message so the user can retry,
                        // and the next attempt clears the message.
                        runBlePostalSend(
                            uri = uri,
                            peer = peer,
                            repo = repo,
                            relay = relay,
                            mainHandler = mainHandler,
                            onProgress = { sendProgress = it },
                            onDone = {
                                sending = false
                                onDismiss()
                            },
                            onError = {
                                error = it
                                sending = false
                            },
                        )
                    }
                },
            ) { Text(stringResource(R.string.mesh_ble_send_confirm)) }
        },
        dismissButton = {
            TextButton(enabled = !sending, onClick = onDismiss) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = { Text(stringResource(R.string.mesh_ble_send_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                TextButton(enabled = !sending, onClick = onPickFile) { PickFileLabel(fileUri) }
                Text(
                    stringResource(R.string.mesh_ble_send_pick_peer),
                    style = MaterialTheme.typography.labelMedium,
                )
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // LazyColumn keys must be unique, so each device address may appear only once
                    // in peers. A result with no device falls back to its hash code.
                    items(peers, key = { it.device?.address ?: it.hashCode() }) { sr ->
                        PeerRow(sr, selected == sr) { selected = sr }
                    }
                }
                // The bar has no progress value, so it animates without a set position; only the
                // text follows sendProgress. For example, 0.374 gives 37%.
                if (sending) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Text(
                            "${(sendProgress * 100).toInt()}%",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Reads the postal package at [uri] and sends it to [peer] through the relay host; the callbacks
 * run on [mainHandler]'s thread.
 */
internal suspend fun runBlePostalSend(
    uri: Uri,
    peer: ScanResult,
    repo: MessengerRepository,
    relay: MeshBleRelayHost,
    mainHandler: Handler,
    onProgress: (Float) -> Unit,
    onDone: () -> Unit,
    onError: (String) -> Unit,
) {
    val app = repo.app
    // A failed open, a null stream or any exception while reading gives null, which the check
    // below treats like an unreadable file.
    val bytes = withContext(Dispatchers.IO) {
        runCatching {
            app.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
    }
    // Null, zero-length and oversized contents all get the same read-failure message, and the
    // relay is never called.
    if (bytes == null || bytes.isEmpty() || bytes.size > MeshBleFraming.MAX_PAYLOAD_BYTES) {
        mainHandler.post { onError(app.getString(R.string.postal_import_file_read_fail)) }
        return
    }
    // Each progress value from the relay is posted to the main thread before it reaches
    // onProgress, because it may not arrive on that thread.
    val ok = relay.sendPostalPackage(peer.device, bytes) { p -> mainHandler.post { onProgress(p) } }
    // The outcome is handled on the main thread, after any progress posts that are already queued
    // there. Success shows a toast and then closes the dialog; failure reports the publish-failed
    // string.
    mainHandler.post {
        if (ok) {
            Toast.makeText(app, R.string.mesh_ble_send_file_ok, Toast.LENGTH_SHORT).show()
            onDone()
        } else {
            onError(app.getString(R.string.message_publish_failed))
        }
    }
}

/** The picked file's name, or the pick prompt while none is picked. */
@Composable
internal fun PickFileLabel(fileUri: Uri?) {
    Text(fileUri?.lastPathSegment ?: stringResource(R.string.mesh_ble_send_pick_file))
}

/** One scanned device: its address and signal strength; a tap selects it. */
@Composable
internal fun PeerRow(sr: ScanResult, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio button and the row share one onClick, so a tap on either selects this peer.
        RadioButton(selected = selected, onClick = onClick)
        Column {
            // A question mark stands in when the scan result carries no device.
            Text(sr.device?.address ?: "?", style = MaterialTheme.typography.bodyMedium)
            Text("${sr.rssi} dBm", style = MaterialTheme.typography.labelSmall)
        }
    }
}
