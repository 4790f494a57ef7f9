/*
 * Shows a search screen that runs a debounced lookup over messages, subscriptions, or a public
 * catalog of people or rooms, and lists the results. The query, the filters, the mode and the
 * catalog sub-mode are remembered state, and a LaunchedEffect keyed on all of them restarts
 * whenever one changes. After a pause it calls the repository function for the active mode and
 * writes the result into that mode's list. Chips, switches and the text field write the same
 * state, and the LazyColumn reads it to choose which list or empty-state message to draw. Result
 * taps navigate to chat routes or start a catalog subscription in the background.
 */
package ru.lormetor.unlimited.ui

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.data.searchSubscriptionsByNameAndTags
import ru.lormetor.unlimited.data.searchMessagesGlobally

@Composable
fun GlobalSearchScreen(repo: MessengerRepository, nav: NavHostController) {
    // This scope belongs to the composition, so a subscription launched from it is cancelled if
    // the screen leaves composition before the call ends.
    val scope = rememberCoroutineScope()
    // The context is not used for searching; it is only passed to the room catalog rows.
    val ctx = LocalContext.current
    var query by remember { mutableStateOf("") }
    var onlyAttachments by remember { mutableStateOf(false) }
    var onlyUnread by remember { mutableStateOf(false) }
    var mode by remember { mutableStateOf(GlobalSearchMode.MESSAGES) }
    // Each mode keeps its own result list, and switching modes does not clear it. For the 420 ms
    // before the new search finishes, the list shown is whatever that mode found last time.
    var hits by remember { mutableStateOf<List<MessengerRepository.GlobalSearchHit>>(emptyList()) }
    var subHits by remember { mutableStateOf<List<MessengerRepository.SubscriptionSearchHit>>(emptyList()) }
    var catalogHits by remember { mutableStateOf<List<MessengerRepository.CatalogSearchHit>>(emptyList()) }
    var roomCatalogHits by remember { mutableStateOf<List<MessengerRepository.RoomCatalogSearchHit>>(emptyList()) }
    var catalogSubMode by remember { mutableStateOf(CatalogSubMode.PEOPLE) }
    // Set only by the search effect. The empty-state branches below check it, so "no results" text
    // does not appear while a search is still in flight.
    var running by remember { mutableStateOf(false) }

    // When any key changes, Compose cancels the running effect and starts a new one. For example,
    // typing "abc" quickly cancels two effects during their delay, and only "abc" is searched once
    // input has been idle for 420 ms.
    LaunchedEffect(query, onlyAttachments, onlyUnread, mode, catalogSubMode) {
        // Debounce input changes before searching
        delay(420)
        running = true
        // Only surrounding whitespace is removed. A query of only spaces reaches the repository as
        // an empty string.
        val q = query.trim()
        try {
            when (mode) {
                GlobalSearchMode.MESSAGES -> {
                    // The attachment and unread filters apply only to this call. They are still
                    // effect keys, so changing them reruns the search in any mode.
                    hits = repo.searchMessagesGlobally(q, onlyAttachments, onlyUnread)
                }
                GlobalSearchMode.SUBSCRIPTIONS -> {
                    subHits = repo.searchSubscriptionsByNameAndTags(q)
                }
                GlobalSearchMode.CATALOG -> {
                    when (catalogSubMode) {
                        CatalogSubMode.PEOPLE -> {
                            // The other catalog list is emptied so that a later sub-mode switch
                            // does not briefly show stale rows from the earlier search.
                            catalogHits = repo.searchPublicCatalog(q)
                            roomCatalogHits = emptyList()
                        }
                        CatalogSubMode.ROOMS -> {
                            roomCatalogHits = repo.searchPublicRoomCatalog(q)
                            catalogHits = emptyList()
                        }
                    }
                }
            }
        } finally {
            // Runs on cancellation as well as on normal completion or an exception. A search cut
            // short by a new keystroke therefore never leaves the progress text stuck on.
            running = false
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(stringResource(R.string.global_search_title))
                },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.create_wizard_back),
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every edit updates query, which is an effect key, so each keystroke restarts the
            // debounce timer.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.global_search_query_hint)) },
                maxLines = 3,
            )

            // The row scrolls horizontally so the three mode chips stay reachable on narrow
            // screens instead of being clipped.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                FilterChip(
                    selected = mode == GlobalSearchMode.MESSAGES,
                    onClick = { mode = GlobalSearchMode.MESSAGES },
                    label = { Text(stringResource(R.string.global_search_mode_messages)) },
                )
                FilterChip(
                    selected = mode == GlobalSearchMode.SUBSCRIPTIONS,
                    onClick = { mode = GlobalSearchMode.SUBSCRIPTIONS },
                    label = { Text(stringResource(R.string.global_search_mode_subscriptions)) },
                )
                FilterChip(
                    selected = mode == GlobalSearchMode.CATALOG,
                    onClick = { mode = GlobalSearchMode.CATALOG },
                    label = { Text(stringResource(R.string.global_search_mode_catalog)) },
                )
            }
            // The sub-mode chips appear only in catalog mode. The chosen sub-mode is kept when the
            // user leaves catalog mode and comes back.
            if (mode == GlobalSearchMode.CATALOG) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FilterChip(
                        selected = catalogSubMode == CatalogSubMode.PEOPLE,
                        onClick = { catalogSubMode = CatalogSubMode.PEOPLE },
                        label = { Text(stringResource(R.string.global_search_catalog_people)) },
                    )
                    FilterChip(
                        selected = catalogSubMode == CatalogSubMode.ROOMS,
                        onClick = { catalogSubMode = CatalogSubMode.ROOMS },
                        label = { Text(stringResource(R.string.global_search_catalog_rooms)) },
                    )
                }
            }

            // The filter switches are hidden outside message mode, but their values persist and
            // are still passed on the next message search.
            if (mode == GlobalSearchMode.MESSAGES) {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.global_search_filter_attachments)) },
                    modifier = Modifier.clickable { onlyAttachments = !onlyAttachments },
                    trailingContent = {
                        Switch(
                            checked = onlyAttachments,
                            onCheckedChange = { onlyAttachments = it },
                        )
                    },
                )
                // Both the row click and the switch change the same flag, so tapping anywhere on
                // the item toggles it.
                ListItem(
                    headlineContent = { Text(stringResource(R.string.global_search_filter_unread)) },
                    modifier = Modifier.clickable { onlyUnread = !onlyUnread },
                    trailingContent = {
                        Switch(
                            checked = onlyUnread,
                            onCheckedChange = { onlyUnread = it },
                        )
                    },
                )
            }

            if (running) {
                Text(
                    stringResource(R.string.global_search_running),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // weight(1f) gives the list whatever height is left in the Column after the fields,
            // chips and progress text.
            LazyColumn(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                when (mode) {
                    GlobalSearchMode.MESSAGES -> {
                        // The key joins peer and message id, because the same message id may
                        // appear under different peers. Both parts are URI-encoded in the route so
                        // that slashes or spaces cannot break the path segments.
                        items(hits, key = { "${it.peerHex}_${it.messageId}" }) { hit ->
                            MessageHitContent(
                                hit = hit,
                                onOpen = {
                                    nav.navigate(
                                        "chat/${Uri.encode(hit.peerHex)}/${Uri.encode(hit.messageId)}",
                                    )
                                },
                            )
                        }
                    }
                    GlobalSearchMode.SUBSCRIPTIONS -> {
                        // The empty-state text needs a non-blank query and a finished search. A
                        // blank query with no hits simply shows an empty list.
                        if (subHits.isEmpty() && query.trim().isNotEmpty() && !running) {
                            item {
                                Text(stringResource(R.string.global_search_subscriptions_empty))
                            }
                        } else {
                            // Items are built by index, with publicKeyHex as the stable key, so
                            // rows keep their state when the list is reordered.
                            items(
                                subHits.size,
                                key = { subHits[it].publicKeyHex },
                                contentType = GlobalSearchItemContentType(NullContentType, subHits),
                            ) { index ->
                                GlobalSearchItemContent(subHits, nav).invoke(this, index)
                            }
                        }
                    }
                    GlobalSearchMode.CATALOG -> {
                        // The missing hub URL check comes first, so it wins over both catalog
                        // empty-state messages whenever the effective base URL is blank.
                        if (repo.publicCatalogHubBaseUrlEffective.isBlank() && query.trim().isNotEmpty() && !running) {
                            item {
                                Text(stringResource(R.string.global_search_catalog_need_url))
                            }
                        } else if (catalogSubMode == CatalogSubMode.PEOPLE && catalogHits.isEmpty() &&
                            query.trim().isNotEmpty() && !running
                        ) {
                            item {
                                Text(stringResource(R.string.global_search_catalog_empty))
                            }
                        } else if (catalogSubMode == CatalogSubMode.ROOMS && roomCatalogHits.isEmpty() &&
                            query.trim().isNotEmpty() && !running
                        ) {
                            item {
                                Text(stringResource(R.string.global_search_room_catalog_empty))
                            }
                        } else if (catalogSubMode == CatalogSubMode.PEOPLE) {
                            // People rows are keyed by public key. Adding a subscription runs on
                            // the IO dispatcher, and this screen does not observe its result or
                            // refresh the list afterwards.
                            items(catalogHits, key = { it.publicKeyHex }) { hit ->
                                CatalogHitContent(
                                    hit = hit,
                                    onAddSub = {
                                        scope.launch(Dispatchers.IO) {
                                            repo.addCatalogSubscription(hit)
                                        }
                                    },
                                    onOpenDm = {
                                        nav.navigate("chat/${hit.publicKeyHex.lowercase()}/_")
                                    },
                                )
                            }
                        } else {
                            // Room rows are keyed by group id and get the Android context, unlike
                            // the other row types.
                            items(roomCatalogHits, key = { it.groupId }) { hit ->
                                RoomCatalogHitContent(
                                    hit = hit,
                                    context = ctx,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
