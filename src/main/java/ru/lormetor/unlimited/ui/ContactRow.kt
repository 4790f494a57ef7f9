package ru.lormetor.unlimited.ui

import android.text.format.DateUtils
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import ru.lormetor.unlimited.MeshApp
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.ContactEntity
import ru.lormetor.unlimited.data.PeerMessageSummary
import ru.lormetor.unlimited.data.shortReplyPreview

/**
 * One chat of the home list: name, group or channel mark, the last message (with the reply hint
 * when it answers another one), its time and the unread badge. A tap calls [onClick]; a long press
 * opens the row's menu: archive or take out of the archive ([onToggleArchive]), rename ([onRename]
 * with the new name) and delete ([onDelete], after a confirmation). [onCall] gets no item: nothing
 * in the app places calls.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ContactRow(
    contact: ContactEntity,
    summary: PeerMessageSummary?,
    selfId: String,
    unreadCount: Int,
    onClick: () -> Unit,
    onToggleArchive: () -> Unit,
    onCall: () -> Unit,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
) {
    val repo = (LocalContext.current.applicationContext as MeshApp).repository
    var menuOpen by remember { mutableStateOf(false) }
    var renameOpen by remember { mutableStateOf(false) }
    var deleteOpen by remember { mutableStateOf(false) }
    val last = summary?.message
    // The last message is decrypted here as a short snippet (the same one a reply quote shows).
    val preview by produceState<String?>(null, last?.id) {
        value = last?.let { repo.shortReplyPreview(it.id, it.peerPublicKeyHex) }
    }
    val title = contact.displayName.ifBlank { contact.publicKeyHex.take(12) + "…" }
    val kind = when {
        contact.conversationKind != "group" -> null
        contact.groupIsChannel -> stringResource(R.string.home_row_kind_channel)
        else -> stringResource(R.string.home_row_kind_group)
    }
    val lastLine = last?.let {
        val text = preview ?: stringResource(R.string.home_last_message_preview)
        if (it.replyToMessageId != null) stringResource(R.string.home_reply_to_hint) + ": " + text else text
    }
    Box {
        ListItem(
            headlineContent = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            overlineContent = kind?.let { k -> { Text(k) } },
            supportingContent = lastLine?.let { l -> { Text(l, maxLines = 1, overflow = TextOverflow.Ellipsis) } },
            trailingContent = {
                Column(horizontalAlignment = Alignment.End) {
                    if (last != null) {
                        Text(
                            DateUtils.getRelativeTimeSpanString(last.timestamp).toString(),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    if (unreadCount > 0) {
                        val cd = stringResource(R.string.home_unread_badge_cd, unreadCount)
                        Badge(Modifier.semantics { contentDescription = cd }) { Text(unreadCount.toString()) }
                    }
                }
            },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = { menuOpen = true }),
        )
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.contact_archive_toggle_cd)) },
                leadingIcon = { Icon(if (contact.archived) Icons.Filled.Unarchive else Icons.Filled.Archive, null) },
                onClick = {
                    menuOpen = false
                    onToggleArchive()
                },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.chat_title_rename)) },
                leadingIcon = { Icon(Icons.Filled.Edit, null) },
                onClick = {
                    menuOpen = false
                    renameOpen = true
                },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.action_delete_message)) },
                leadingIcon = { Icon(Icons.Filled.Delete, null) },
                onClick = {
                    menuOpen = false
                    deleteOpen = true
                },
            )
        }
    }
    if (renameOpen) {
        var name by remember { mutableStateOf(contact.displayName) }
        AlertDialog(
            onDismissRequest = { renameOpen = false },
            title = { Text(stringResource(R.string.chat_title_rename)) },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.public_catalog_display_label)) },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    renameOpen = false
                    onRename(name)
                }) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { renameOpen = false }) { Text(stringResource(android.R.string.cancel)) }
            },
        )
    }
    if (deleteOpen) {
        AlertDialog(
            onDismissRequest = { deleteOpen = false },
            title = { Text(title) },
            text = { Text(stringResource(R.string.chat_clear_confirm_body)) },
            confirmButton = {
                TextButton(onClick = {
                    deleteOpen = false
                    onDelete()
                }) { Text(stringResource(R.string.action_delete_message)) }
            },
            dismissButton = {
                TextButton(onClick = { deleteOpen = false }) { Text(stringResource(android.R.string.cancel)) }
            },
        )
    }
}
