package ru.lormetor.unlimited.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.ContactEntity
import ru.lormetor.unlimited.data.MessengerRepository

/** A group holds at most this many members with its owner (a full group refuses invites). */
private const val MAX_GROUP_MEMBERS = 50

/**
 * The new group or channel wizard: name, description and kind; tags; members picked from the
 * direct contacts, who get the invite by direct message.
 */
@Composable
fun CreateGroupWizard(
    repo: MessengerRepository,
    initialChannel: Boolean,
    contacts: List<ContactEntity>,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf(0) }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var isChannel by remember { mutableStateOf(initialChannel) }
    var tags by remember { mutableStateOf("") }
    val members = remember { mutableStateListOf<String>() }
    val candidates = contacts.filter { it.conversationKind != "group" && !it.blocked }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (isChannel) R.string.home_fab_new_channel else R.string.create_group_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val stepName = listOf(R.string.create_wizard_step_meta, R.string.create_wizard_step_tags, R.string.create_wizard_step_members)[step]
                Text(stringResource(stepName), style = MaterialTheme.typography.titleSmall)
                when (step) {
                    0 -> {
                        OutlinedTextField(title, { title = it }, label = { Text(stringResource(R.string.create_group_name_hint)) }, singleLine = true)
                        OutlinedTextField(description, { description = it }, label = { Text(stringResource(R.string.create_group_description_hint)) }, maxLines = 4)
                        Text(stringResource(R.string.create_wizard_step_meta_kind_hint), style = MaterialTheme.typography.bodySmall)
                        for (channel in listOf(false, true)) {
                            ListItem(
                                headlineContent = {
                                    Text(stringResource(if (channel) R.string.create_group_kind_channel_title else R.string.create_group_kind_group_title))
                                },
                                supportingContent = {
                                    Text(stringResource(if (channel) R.string.create_group_kind_channel_subtitle else R.string.create_group_kind_group_subtitle))
                                },
                                leadingContent = { RadioButton(selected = isChannel == channel, onClick = null) },
                                modifier = Modifier.selectable(selected = isChannel == channel, onClick = { isChannel = channel }),
                            )
                        }
                    }
                    1 -> OutlinedTextField(tags, { tags = it }, label = { Text(stringResource(R.string.create_group_tags_hint)) })
                    else -> {
                        Text(stringResource(R.string.create_group_pick_members), style = MaterialTheme.typography.bodySmall)
                        LazyColumn(Modifier.heightIn(max = 320.dp)) {
                            items(candidates, key = ContactEntity::publicKeyHex) { c ->
                                val picked = c.publicKeyHex in members
                                ListItem(
                                    headlineContent = { Text(c.displayName.ifBlank { c.publicKeyHex.take(12) + "…" }) },
                                    leadingContent = { Checkbox(checked = picked, onCheckedChange = null) },
                                    modifier = Modifier.toggleable(value = picked, onValueChange = { on ->
                                        if (on) members.add(c.publicKeyHex) else members.remove(c.publicKeyHex)
                                    }),
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (step < 2) {
                TextButton(onClick = { step++ }) { Text(stringResource(R.string.create_wizard_next)) }
            } else {
                TextButton(onClick = {
                    if (members.size + 1 > MAX_GROUP_MEMBERS) {
                        Toast.makeText(ctx, R.string.group_too_many_members, Toast.LENGTH_LONG).show()
                        return@TextButton
                    }
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) { repo.createGroup(title, isChannel, description, tags, members.toList()) }
                            onDismiss()
                        } catch (e: Exception) {
                            Toast.makeText(ctx, e.message ?: e.toString(), Toast.LENGTH_LONG).show()
                        }
                    }
                }) { Text(stringResource(R.string.create_group_create)) }
            }
        },
        dismissButton = {
            TextButton(onClick = { if (step == 0) onDismiss() else step-- }) {
                Text(stringResource(if (step == 0) android.R.string.cancel else R.string.create_wizard_back))
            }
        },
    )
}
