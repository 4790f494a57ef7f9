package ru.lormetor.unlimited.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository

/** What the global search looks through. */
enum class GlobalSearchMode { MESSAGES, SUBSCRIPTIONS, CATALOG }

/**
 * The snippet is capped at two lines. The time is shown relative to now, for example "5 minutes
 * ago".
 */
@Composable
fun MessageHitContent(hit: MessengerRepository.GlobalSearchHit, onOpen: () -> Unit) {
    ListItem(
        headlineContent = { Text(hit.snippet, maxLines = 2) },
        supportingContent = { Text(stringResource(R.string.global_search_hit_peer, hit.peerTitle)) },
        trailingContent = { Text(DateUtils.getRelativeTimeSpanString(hit.timestampMs).toString()) },
        modifier = Modifier.clickable(onClick = onOpen),
    )
}

/** Opens the chat of a subscription hit; [encodedPeer] is already URL-encoded. */
fun searchHitClick(nav: NavHostController, encodedPeer: String): () -> Unit = {
    nav.navigate("chat/$encodedPeer/_")
}

@Composable
fun SubscriptionHitHeadline(h: MessengerRepository.SubscriptionSearchHit) {
    Text(h.displayName)
}

@Composable
fun SubscriptionHitSupporting(h: MessengerRepository.SubscriptionSearchHit) {
    Text(h.tags)
}

@Composable
fun CatalogHitContent(hit: MessengerRepository.CatalogSearchHit, onAddSub: () -> Unit, onOpenDm: () -> Unit) {
    ListItem(
        headlineContent = { Text(hit.displayName.ifBlank { hit.username }) },
        supportingContent = { Text(listOf("@" + hit.username, hit.bio).filter { it.isNotBlank() }.joinToString("\n")) },
        trailingContent = {
            Row {
                IconButton(onClick = onAddSub) {
                    Icon(Icons.Filled.PersonAdd, contentDescription = stringResource(R.string.home_fab_add_contact))
                }
                IconButton(onClick = onOpenDm) {
                    Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = stringResource(R.string.group_info_open_chat))
                }
            }
        },
    )
}

/** A room of the public catalog; joining opens its invite link, which this app handles. */
@Composable
fun RoomCatalogHitContent(hit: MessengerRepository.RoomCatalogSearchHit, context: Context) {
    // A blank description or blank tags are dropped, so the supporting text has no empty lines.
    ListItem(
        headlineContent = { Text(hit.title) },
        supportingContent = { Text(listOf(hit.description, hit.tags).filter { it.isNotBlank() }.joinToString("\n")) },
        trailingContent = {
            TextButton(
                onClick = {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(hit.inviteUri)).setPackage(context.packageName)
                    try {
                        // setPackage keeps the link inside this app. NEW_TASK is needed because
                        // the context may not be an Activity. If nothing here handles the link,
                        // the tap does nothing.
                        context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: ActivityNotFoundException) {
                    }
                },
            ) { Text(stringResource(R.string.group_invite_join)) }
        },
    )
}
