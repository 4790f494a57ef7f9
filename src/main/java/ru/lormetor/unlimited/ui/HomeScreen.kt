package ru.lormetor.unlimited.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.ContactEntity
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.data.UnreadByPeerFlow
import ru.lormetor.unlimited.ui.theme.IslandTopBar
import ru.lormetor.unlimited.ui.theme.MeshGradientBackground

/**
 * The chat list: every contact, group and channel with its last message and unread count, newest
 * chats first. The archived and blocked chips show only those chats; otherwise both are hidden.
 */
@Composable
fun HomeScreen(repo: MessengerRepository, nav: NavHostController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each flow is remembered, so it is built once and not rebuilt on every recomposition.
    val contacts by remember { repo.db.contacts().observeAll() }.collectAsState(initial = emptyList())
    val summaries by remember { repo.db.messages().observePeerMessageSummaries() }.collectAsState(initial = emptyList())
    val unread by remember { UnreadByPeerFlow(repo.db.messages().observeUnreadCountsByPeer()) }
        .collectAsState(initial = emptyMap())
    val showArchivedHome = remember { mutableStateOf(false) }
    val showBlockedHome = remember { mutableStateOf(false) }
    val fabMenuExpanded = remember { mutableStateOf(false) }
    val addOpen = remember { mutableStateOf(false) }
    val createGroupInitialChannel = remember { mutableStateOf(false) }
    val createGroupOpen = remember { mutableStateOf(false) }
    val selfId = MessengerRepository.normPub(repo.identity.publicKeyHex)

    // Summaries come newest first, so the first row of a peer is its last message.
    val lastByPeer = remember(summaries) { summaries.distinctBy { it.message.peerPublicKeyHex }.associateBy { it.message.peerPublicKeyHex } }
    // The blocked chip wins over the archived one: a blocked chat is listed only under it, even if
    // archived. Archived chats never appear in the main list.
    val chats = contacts
        .filter { c ->
            when {
                showBlockedHome.value -> c.blocked
                showArchivedHome.value -> c.archived && !c.blocked
                else -> !c.archived && !c.blocked
            }
        }
        // A stable sort: chats without messages keep the name order under the others.
        .sortedByDescending { lastByPeer[it.publicKeyHex]?.message?.timestamp ?: 0L }

    // Runs the block on IO and shows any exception's message, or its text form, as a long toast.
    fun act(block: suspend () -> Unit) {
        scope.launch {
            try {
                withContext(Dispatchers.IO) { block() }
            } catch (e: Exception) {
                Toast.makeText(ctx, e.message ?: e.toString(), Toast.LENGTH_LONG).show()
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        // The glass look is drawn for the light theme only; its gradient is light.
        if (MaterialTheme.colorScheme.background.luminance() > 0.5f) MeshGradientBackground()
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                IslandTopBar(
                    title = stringResource(R.string.app_name),
                    actions = { with(HomeScreenTopBarActions(nav)) { Actions() } },
                )
            },
            floatingActionButton = {
                Box {
                    FloatingActionButton(onClick = { fabMenuExpanded.value = true }) {
                        Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.create_group_create))
                    }
                    DropdownMenu(expanded = fabMenuExpanded.value, onDismissRequest = { fabMenuExpanded.value = false }) {
                        with(HomeScreenFabMenuItems(fabMenuExpanded, addOpen, createGroupInitialChannel, createGroupOpen)) { Items() }
                    }
                }
            },
        ) { padding ->
            LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            ) {
                item { with(HomeScreenFilterChips(showArchivedHome, showBlockedHome)) { Content() } }
                // The empty-state text appears only under a chip. An empty main list shows just
                // the chips.
                if (chats.isEmpty() && (showArchivedHome.value || showBlockedHome.value)) {
                    item {
                        Text(
                            stringResource(if (showBlockedHome.value) R.string.home_empty_blocked else R.string.home_empty_archived),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                }
                // Keying by public key keeps each row's state with its chat when the list
                // reorders. LazyColumn needs these keys to be unique.
                items(chats, key = ContactEntity::publicKeyHex) { c ->
                    ContactRow(
                        contact = c,
                        summary = lastByPeer[c.publicKeyHex],
                        selfId = selfId,
                        unreadCount = unread[c.publicKeyHex] ?: 0,
                        onClick = { nav.navigate("chat/${URLEncoder.encode(c.publicKeyHex, StandardCharsets.UTF_8.name())}/_") },
                        // The row's menu archives the chat or takes it out of the archive.
                        onToggleArchive = { act { repo.db.contacts().setArchived(c.publicKeyHex, !c.archived) } },
                        onCall = {},
                        onRename = { name -> act { repo.renameContact(c.publicKeyHex, name) } },
                        onDelete = { act { repo.deleteContact(c.publicKeyHex) } },
                    )
                }
            }
        }
    }
    // The dialogs are drawn after the Box, so they sit above the whole screen.
    if (addOpen.value) AddContactDialog(repo, onDismiss = { addOpen.value = false })
    if (createGroupOpen.value) {
        // initialChannel comes from the FAB menu item that opened the wizard.
        CreateGroupWizard(
            repo = repo,
            initialChannel = createGroupInitialChannel.value,
            contacts = contacts,
            onDismiss = { createGroupOpen.value = false },
        )
    }
}
