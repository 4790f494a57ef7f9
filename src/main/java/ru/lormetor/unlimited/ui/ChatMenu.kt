package ru.lormetor.unlimited.ui

import android.content.Context
import android.os.Handler
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.ContactEntity
import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessageEnvelope
import ru.lormetor.unlimited.data.MessageKind
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.data.exportChatBackupForShare
import ru.lormetor.unlimited.data.exportPostalForShare

/**
 * The chat's overflow menu. Items open the dialogs of [ChatMenuDialogs] or the gallery; the two
 * exports run here as the chat's transfer (progress bar with cancel) and end in the share sheet.
 */
@Composable
internal fun ChatOverflowMenu(
    coroutineScope: CoroutineScope,
    context: Context,
    repo: MessengerRepository,
    peer: String,
    transferProgressMainHandler: Handler,
    galleryOpen: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    renameChatOpen: MutableState<Boolean>,
    transferProgress: MutableState<Pair<Int, Int>?>,
    transferJob: MutableState<Job?>,
    transferLabel: MutableState<String>,
    notifSettingsOpen: MutableState<Boolean>,
    purgeAttachChatConfirm: MutableState<Boolean>,
    clearChatConfirm: MutableState<Boolean>,
) {
    // run receives the IO scope, a progress callback (done, total) and a check that returns true
    // once the job is cancelled.
    fun export(label: Int, title: Int, run: suspend (CoroutineScope, (Int, Int) -> Unit, () -> Boolean) -> MessengerRepository.PostalShareExport) {
        menuOpen.value = false
        // Only one transfer runs at a time. A second export is ignored, though the menu still
        // closes.
        if (transferJob.value?.isActive == true) return
        transferLabel.value = context.getString(label)
        // Clears any figures left over from an earlier transfer.
        transferProgress.value = null
        // The job is kept so the progress bar's cancel can stop it.
        transferJob.value = coroutineScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // The callback runs on the IO worker, so progress is posted to the main
                    // thread. The cancelled check reads isActive of this IO scope, which turns
                    // false when the job is cancelled.
                    run(this, { done, total -> transferProgressMainHandler.post { setChatTransferProgress(transferProgress, done to total) } }, { !isActive })
                }
                // Only a backup delivered as a zip gets the zip share title. A postal export
                // always keeps its own title.
                val zip = result is MessengerRepository.PostalShareExport.AsZipFile && title == R.string.chat_export_backup
                sharePostalExport(context, result, context.getString(if (zip) R.string.chat_export_backup_zip else title))
            } catch (e: Throwable) {
                // Cancellation is not reported. Any other failure shows its message, or a fixed
                // fallback when it has none.
                if (e !is CancellationException) Toast.makeText(context, e.message ?: "Ошибка", Toast.LENGTH_LONG).show()
            } finally {
                // Runs on success, failure and cancel, so the bar hides and the next export is
                // allowed.
                transferProgress.value = null
                transferJob.value = null
            }
        }
    }
    // Every item closes the menu before opening its target.
    MenuItem(R.string.chat_menu_photo_gallery) { menuOpen.value = false; galleryOpen.value = true }
    MenuItem(R.string.chat_title_rename) { menuOpen.value = false; renameChatOpen.value = true }
    MenuItem(R.string.chat_menu_notifications) { menuOpen.value = false; notifSettingsOpen.value = true }
    MenuItem(R.string.chat_export_backup) {
        export(R.string.chat_export_backup_progress, R.string.chat_export_backup) { _, progress, cancelled ->
            repo.exportChatBackupForShare(peer, progress, cancelled)
        }
    }
    // A postal package carries this device's messages to one contact, so groups have none.
    if (!MessengerRepository.isGroupPeer(peer)) {
        MenuItem(R.string.chat_send_postal) {
            export(R.string.postal_export_progress, R.string.chat_send_postal) { scope, progress, cancelled ->
                repo.exportPostalForShare(scope, peer, progress, cancelled)
            }
        }
    }
    MenuItem(R.string.chat_purge_attachments) { menuOpen.value = false; purgeAttachChatConfirm.value = true }
    MenuItem(R.string.chat_clear_history) { menuOpen.value = false; clearChatConfirm.value = true }
}

@Composable
private fun MenuItem(label: Int, onClick: () -> Unit) {
    DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = onClick)
}

/** A label with a switch; the whole row toggles. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row handles the toggle. The Switch has no handler of its own, so one tap toggles
    // exactly once.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun ConfirmDialog(title: Int, body: Int, confirm: Int, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(title)) },
        text = { Text(stringResource(body)) },
        confirmButton = { TextButton(onClick = { onDismiss(); onConfirm() }) { Text(stringResource(confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.forward_cancel)) } },
    )
}

/** The dialogs the overflow menu and the message actions open. */
@Composable
internal fun ChatMenuDialogs(
    scope: CoroutineScope,
    context: Context,
    repo: MessengerRepository,
    peer: String,
    contact: ContactEntity?,
    envelopes: SnapshotStateMap<String, MessageEnvelope>,
    replyPreviews: MutableState<Map<String, String>>,
    renameChatOpen: MutableState<Boolean>,
    notifSettingsOpen: MutableState<Boolean>,
    purgeAttachChatConfirm: MutableState<Boolean>,
    clearChatConfirm: MutableState<Boolean>,
    deleteConfirm: MutableState<MessageEntity?>,
    forwardFor: MutableState<MessageEntity?>,
) {
    // The dialog leaves composition when closed, so each opening starts from the contact's current
    // name. The name is trimmed, and Save is disabled while it is blank.
    if (renameChatOpen.value) {
        var name by remember { mutableStateOf(contact?.displayName.orEmpty()) }
        AlertDialog(
            onDismissRequest = { renameChatOpen.value = false },
            title = { Text(stringResource(R.string.chat_title_rename)) },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { scope.launch { RenameChatAction(repo, peer, name.trim(), renameChatOpen, context)(scope) } }, enabled = name.isNotBlank()) {
                    Text(stringResource(R.string.chat_notif_save))
                }
            },
            dismissButton = { TextButton(onClick = { renameChatOpen.value = false }) { Text(stringResource(R.string.forward_cancel)) } },
        )
    }
    if (notifSettingsOpen.value) {
        // The switches stay local until Save. Dismissing the dialog discards them.
        val hideNotifPreview = remember { mutableStateOf(contact?.notifHidePreview == true) }
        val silentNotif = remember { mutableStateOf(contact?.notifSilent == true) }
        AlertDialog(
            onDismissRequest = { notifSettingsOpen.value = false },
            title = { Text(stringResource(R.string.chat_notif_dialog_title)) },
            text = {
                Column {
                    SwitchRow(stringResource(R.string.chat_notif_hide_preview), hideNotifPreview.value) { hideNotifPreview.value = it }
                    SwitchRow(stringResource(R.string.chat_notif_silent), silentNotif.value) { silentNotif.value = it }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    notifSettingsOpen.value = false
                    scope.launch { setNotificationStyle(repo, peer, hideNotifPreview, silentNotif) }
                }) { Text(stringResource(R.string.chat_notif_save)) }
            },
        )
    }
    if (purgeAttachChatConfirm.value) {
        ConfirmDialog(
            R.string.chat_purge_attachments_confirm_title, R.string.chat_purge_attachments_confirm_body, R.string.chat_purge_attachments_confirm_ok,
            onDismiss = { purgeAttachChatConfirm.value = false },
        ) { scope.launch { purgeChatAttachments(envelopes, context, repo, peer) } }
    }
    if (clearChatConfirm.value) {
        ConfirmDialog(
            R.string.chat_clear_confirm_title, R.string.chat_clear_confirm_body, R.string.chat_clear_confirm_delete,
            onDismiss = { clearChatConfirm.value = false },
        ) { scope.launch { ClearChatAction(repo, peer, envelopes, replyPreviews, context)(scope) } }
    }
    // The envelope is dropped from the cache only after the repository delete succeeds.
    deleteConfirm.value?.let { msg ->
        ConfirmDialog(
            R.string.delete_message_confirm_title, R.string.delete_message_confirm_body, R.string.delete_message_confirm_delete,
            onDismiss = { deleteConfirm.value = null },
        ) {
            scope.launch {
                runCatching { repo.deleteMessage(peer, msg.id) }
                    .onSuccess { envelopes.remove(msg.id) }
                    .onFailure { Toast.makeText(context, it.message ?: "Ошибка", Toast.LENGTH_LONG).show() }
            }
        }
    }
    forwardFor.value?.let { msg -> ForwardDialog(scope, context, repo, peer, msg) { forwardFor.value = null } }
}

/** Sends the same content again to a contact picked from the list. */
@Composable
private fun ForwardDialog(scope: CoroutineScope, context: Context, repo: MessengerRepository, peer: String, msg: MessageEntity, onDismiss: () -> Unit) {
    // Remembered so the Flow is not rebuilt on every recomposition.
    val all by remember { repo.db.contacts().observeAll() }.collectAsState(emptyList())
    // Excludes the current chat, compared by its normalized key, and blocked contacts.
    val targets = all.filter { it.publicKeyHex != MessengerRepository.normPub(peer) && !it.blocked }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.forward_dialog_title)) },
        text = {
            if (targets.isEmpty()) {
                Text(stringResource(R.string.forward_dialog_no_recipients))
            } else {
                LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(targets, key = { it.publicKeyHex }) { c ->
                        Text(
                            c.displayName,
                            Modifier.fillMaxWidth().clickable {
                                // The dialog closes before sending, and the outcome is reported
                                // only by toast.
                                onDismiss()
                                scope.launch {
                                    runCatching { forwardMessage(repo, msg, c.publicKeyHex) }
                                        .onSuccess { toastOfflineQueuedIfNeeded(repo, context) }
                                        .onFailure { toastSendError(context, it) }
                                }
                            }.padding(vertical = 10.dp),
                        )
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.forward_cancel)) } },
    )
}

private suspend fun forwardMessage(repo: MessengerRepository, msg: MessageEntity, to: String) {
    val env = repo.decryptEnvelope(msg)
    val bytes = env.bytes
    // Text, or any envelope without bytes, is sent as plain text, empty if it has none. The reply
    // link is never carried over.
    if (env.kind == MessageKind.TEXT || bytes == null) {
        repo.sendMessage(to, env.text.orEmpty(), replyTo = null)
    } else {
        // A missing mime or file name gets a generic default. The caption text goes along with the
        // file.
        repo.sendAttachment(to, bytes, env.mime ?: "application/octet-stream", env.fileName ?: "file", env.text, null)
    }
}
