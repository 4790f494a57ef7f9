package ru.lormetor.unlimited

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.lormetor.unlimited.data.GroupInviteCodec

/** The preview of a `meshgroup://join` invite: its title, owner and tags, then join or cancel. */
@Composable
internal fun GroupInvitePreview(activity: MainActivity, uri: Uri) {
    val invite = remember(uri) { GroupInviteCodec.parseInviteUri(uri) }
    val scope = rememberCoroutineScope()
    var joining by remember(uri) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!joining) activity.clearPendingGroupInviteUri() },
        title = { Text(stringResource(R.string.group_invite_preview_title)) },
        text = {
            if (invite == null) {
                Text(stringResource(R.string.group_invite_invalid))
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(invite.title)
                    Text(stringResource(R.string.group_invite_preview_owner, invite.ownerPubHex.take(16)))
                    if (invite.tags.isNotBlank()) Text(stringResource(R.string.group_invite_preview_tags, invite.tags))
                }
            }
        },
        confirmButton = {
            if (invite != null) {
                TextButton(
                    enabled = !joining,
                    onClick = {
                        joining = true
                        scope.launch { joinGroupFromInvite(activity, uri) }
                    },
                ) { Text(stringResource(R.string.group_invite_join)) }
            }
        },
        dismissButton = {
            TextButton(enabled = !joining, onClick = { activity.clearPendingGroupInviteUri() }) {
                Text(stringResource(R.string.group_invite_cancel))
            }
        },
    )
}
