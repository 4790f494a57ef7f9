package ru.lormetor.unlimited.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.ChatGroupEntity
import ru.lormetor.unlimited.data.ContactEntity
import ru.lormetor.unlimited.data.GroupMemberEntity
import ru.lormetor.unlimited.data.GroupRoles
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.ui.theme.GlassCard
import ru.lormetor.unlimited.ui.theme.GlassSectionTitle
import ru.lormetor.unlimited.ui.theme.IslandTopBar

/**
 * A role missing from this map is shown as its raw string in the member list.
 */
private val RoleNames = mapOf(
    GroupRoles.OWNER to R.string.group_role_owner,
    GroupRoles.ADMIN to R.string.group_role_admin,
    GroupRoles.MEMBER to R.string.group_role_member,
    GroupRoles.AUTHOR to R.string.group_role_author,
    GroupRoles.READER to R.string.group_role_reader,
)

/**
 * A group's or channel's profile: description and roles for who may manage it, own tags, the
 * invite link, the public room catalog listing, leaving and the way to its chat.
 */
@Composable
fun GroupInfoScreen(repo: MessengerRepository, groupPeerId: String, onBack: () -> Unit, onOpenChat: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val gid = MessengerRepository.normPub(groupPeerId)
    val selfId = MessengerRepository.normPub(repo.identity.publicKeyHex)
    var contact by remember { mutableStateOf<ContactEntity?>(null) }
    val group = remember { mutableStateOf<ChatGroupEntity?>(null) }
    val members = remember { mutableStateOf<List<GroupMemberEntity>>(emptyList()) }
    val tagsEdit = remember { mutableStateOf("") }
    // Stays null until the user flips the catalog switch. After that it overrides the stored flag
    // for the life of this screen.
    val catalogListedLocal = remember { mutableStateOf<Boolean?>(null) }
    var description by remember { mutableStateOf("") }
    var isChannel by remember { mutableStateOf(false) }
    var myRole by remember { mutableStateOf<String?>(null) }
    var contacts by remember { mutableStateOf<List<ContactEntity>>(emptyList()) }
    var leaveConfirm by remember { mutableStateOf(false) }
    var shareOpen by remember { mutableStateOf(false) }

    // Runs again only when gid changes. An unknown gid returns early and leaves contact null, so
    // only the top bar is drawn. contact is set last, so the body appears only once the rest of
    // the state is filled.
    LaunchedEffect(gid) {
        withContext(Dispatchers.IO) {
            val c = repo.db.contacts().getByHex(gid) ?: return@withContext
            group.value = loadChatGroup(repo, gid)
            description = group.value?.description.orEmpty()
            tagsEdit.value = c.tags
            isChannel = loadGroupIsChannel(repo, c)
            myRole = loadMyGroupRole(repo, c)
            members.value = repo.listGroupMembers(gid)
            contacts = repo.db.contacts().listAll()
            contact = c
        }
    }
    val c = contact
    // A null role (not loaded, or no membership found) gives no manage rights.
    val canManage = myRole == GroupRoles.OWNER || myRole == GroupRoles.ADMIN
    // Members with no contact entry, or with a blank name, are shown as the first 12 hex
    // characters plus an ellipsis.
    val names = contacts.associate { it.publicKeyHex to it.displayName }

    Column(Modifier.fillMaxSize()) {
        IslandTopBar(
            title = stringResource(R.string.group_info_title),
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.create_wizard_back))
                }
            },
        )
        // Only the top bar is shown until the contact has loaded.
        if (c == null) return@Column
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Section {
                // The group's own title wins, and the contact's display name is used when no group
                // row exists.
                Text(group.value?.title ?: c.displayName, style = MaterialTheme.typography.titleLarge)
                Text(
                    stringResource(if (isChannel) R.string.home_row_kind_channel else R.string.home_row_kind_group),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Edits stay local until Save. Without manage rights the field only shows the
                // text.
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    readOnly = !canManage,
                    label = { Text(stringResource(R.string.group_info_description_label)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                if (canManage) {
                    TextButton(onClick = {
                        scope.launch {
                            // The toast runs once the IO write has returned, back on the scope's
                            // main context.
                            withContext(Dispatchers.IO) { repo.setGroupDescription(gid, description) }
                            Toast.makeText(ctx, R.string.contact_profile_saved, Toast.LENGTH_SHORT).show()
                        }
                    }) { Text(stringResource(R.string.group_info_save_description)) }
                }
                // Tags can be edited for every role. They are saved through saveGroupProfileTags,
                // separately from the description.
                OutlinedTextField(
                    value = tagsEdit.value,
                    onValueChange = { tagsEdit.value = it },
                    label = { Text(stringResource(R.string.create_group_tags_hint)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                TextButton(onClick = { scope.launch { saveGroupProfileTags(ctx, repo, c, tagsEdit) } }) {
                    Text(stringResource(R.string.chat_notif_save))
                }
                Button(onClick = onOpenChat) { Text(stringResource(R.string.group_info_open_chat)) }
            }
            GlassSectionTitle(stringResource(R.string.group_profile_members))
            Section {
                for (m in members.value) {
                    ListItem(
                        headlineContent = { Text(names[m.memberPubHex]?.takeIf { it.isNotBlank() } ?: (m.memberPubHex.take(12) + "…")) },
                        supportingContent = { Text(RoleNames[m.role]?.let { stringResource(it) } ?: m.role) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                    // The owner and the user's own row never get role buttons, so an admin cannot
                    // change the owner's role or their own.
                    if (canManage && m.role != GroupRoles.OWNER && m.memberPubHex != selfId) {
                        Row {
                            // Each button is offered only when it would change the member's role.
                            if (m.role != GroupRoles.AUTHOR) {
                                TextButton(onClick = { scope.launch { setGroupMemberAuthor(repo, c, m, members) } }) {
                                    Text(stringResource(R.string.group_promote_author))
                                }
                            }
                            if (m.role != GroupRoles.READER) {
                                TextButton(onClick = { scope.launch { setGroupMemberReader(repo, c, m, members) } }) {
                                    Text(stringResource(R.string.group_set_reader))
                                }
                            }
                        }
                    }
                }
            }
            GlassSectionTitle(stringResource(R.string.group_profile_invite))
            Section {
                TextButton(onClick = {
                    scope.launch {
                        // With no invite link, nothing is copied and no toast is shown.
                        val uri = groupInviteUriString(repo, c) ?: return@launch
                        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText(c.displayName, uri))
                        Toast.makeText(ctx, R.string.group_profile_invite_copied, Toast.LENGTH_SHORT).show()
                    }
                }) { Text(stringResource(R.string.group_profile_copy_invite)) }
                TextButton(onClick = { shareOpen = true }) { Text(stringResource(R.string.group_share_invite_title)) }
            }
            if (canManage) {
                // Without a local choice the stored flag is used; a missing group row counts as
                // not listed.
                val listed = catalogListedLocal.value ?: (group.value?.catalogListed == true)
                Section {
                    // The whole row is the toggle target. The Switch has onCheckedChange = null,
                    // so a tap is handled once, by the row.
                    Row(
                        Modifier.toggleable(value = listed, onValueChange = { v ->
                            scope.launch { publishCatalogListing(v, ctx, repo, gid, catalogListedLocal, group) }
                        }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(stringResource(R.string.group_catalog_listed))
                            Text(
                                stringResource(R.string.group_catalog_listed_hint),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Switch(checked = listed, onCheckedChange = null)
                    }
                }
            }
            // Leaving always goes through the confirm dialog below.
            OutlinedButton(onClick = { leaveConfirm = true }) { Text(stringResource(R.string.group_info_leave)) }
        }
    }
    if (leaveConfirm) {
        AlertDialog(
            onDismissRequest = { leaveConfirm = false },
            title = { Text(stringResource(R.string.group_info_leave)) },
            confirmButton = {
                TextButton(onClick = {
                    leaveConfirm = false
                    scope.launch { leaveGroupAndClose(ctx, onBack, repo, gid) }
                }) { Text(stringResource(R.string.group_info_leave_confirm)) }
            },
            dismissButton = { TextButton(onClick = { leaveConfirm = false }) { Text(stringResource(R.string.group_invite_cancel)) } },
        )
    }
    // c is checked again because this block sits outside the Column that returns early on null.
    if (shareOpen && c != null) {
        // Other groups and blocked contacts cannot be picked as recipients.
        ShareInviteDialog(repo, c, contacts.filter { it.conversationKind != "group" && !it.blocked }) { shareOpen = false }
    }
}

@Composable
private fun Section(content: @Composable () -> Unit) {
    GlassCard(Modifier.fillMaxWidth().padding(4.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}

/** Sends the group's invite link as a direct message to the picked contacts. */
@Composable
private fun ShareInviteDialog(repo: MessengerRepository, group: ContactEntity, candidates: List<ContactEntity>, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds public key hex strings. A key is added only when its box turns on, so it never appears
    // twice.
    val picked = remember { mutableStateListOf<String>() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.group_share_invite_title)) },
        text = {
            Column {
                for (p in candidates) {
                    val on = p.publicKeyHex in picked
                    ListItem(
                        headlineContent = { Text(p.displayName.ifBlank { p.publicKeyHex.take(12) + "…" }) },
                        leadingContent = { Checkbox(checked = on, onCheckedChange = null) },
                        modifier = Modifier.toggleable(value = on, onValueChange = { if (it) picked.add(p.publicKeyHex) else picked.remove(p.publicKeyHex) }),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // The loop stops at the first failing send and the dialog stays open with the
                    // error. With no invite link, nothing is sent but the dialog still closes.
                    try {
                        withContext(Dispatchers.IO) {
                            val uri = groupInviteUriString(repo, group) ?: return@withContext
                            for (p in picked) repo.sendMessage(p, uri, null)
                        }
                        onDismiss()
                    } catch (e: Exception) {
                        Toast.makeText(ctx, e.message ?: e.toString(), Toast.LENGTH_LONG).show()
                    }
                }
            }) { Text(stringResource(R.string.group_share_invite_send)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.group_invite_cancel)) } },
    )
}
