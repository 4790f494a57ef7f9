/*
 * Builds the chat top bar's action icons: a profile button, a search toggle and an overflow menu.
 * The buttons only flip caller-owned MutableState flags or navigate. The sheets, dialogs and
 * search field that those flags drive are drawn by other code reading the same holders. The
 * overflow menu's visibility follows menuOpen, and its entries come from ChatOverflowMenu, which
 * gets the same scope, repository, handler and state holders passed into this class.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.os.Handler
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import ru.lormetor.unlimited.data.MessengerRepository

/**
 * Keeps no state of its own; every field is a holder owned by the caller, so an assignment here is
 * seen by any composable reading the same object.
 */
internal class ChatTopBarActions(
    private val peer: String,
    private val nav: NavHostController,
    private val searchOpen: MutableState<Boolean>,
    private val chatProfileOpen: MutableState<Boolean>,
    private val menuOpen: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val repo: MessengerRepository,
    private val transferProgressMainHandler: Handler,
    private val galleryOpen: MutableState<Boolean>,
    private val renameChatOpen: MutableState<Boolean>,
    private val transferProgress: MutableState<Pair<Int, Int>?>,
    private val transferJob: MutableState<Job?>,
    private val transferLabel: MutableState<String>,
    private val notifSettingsOpen: MutableState<Boolean>,
    private val purgeAttachChatConfirm: MutableState<Boolean>,
    private val clearChatConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Groups open their info screen; direct chats open the contact profile sheet.
        IconButton(
            onClick = remember(peer, nav) {
                {
                    if (!MessengerRepository.isGroupPeer(peer)) {
                        chatProfileOpen.value = true
                    } else {
                        // The peer id is URL-encoded so characters such as '/' cannot break the
                        // route pattern; for example "a/b c" becomes "a%2Fb+c".
                        val encoded = URLEncoder.encode(peer, StandardCharsets.UTF_8.name())
                        // launchSingleTop prevents a second copy of the group info destination
                        // from being pushed when it is already on top, for example after a quick
                        // double tap.
                        nav.navigate("group_info/$encoded") { launchSingleTop = true }
                    }
                }
            },
        ) {
            Icon(Icons.Outlined.Person, "Контакт")
        }
        // Toggles instead of setting to true, so tapping the icon again closes search.
        IconButton(onClick = remember(searchOpen) { { searchOpen.value = !searchOpen.value } }) { Icon(Icons.Outlined.Search, "Поиск") }
        IconButton(onClick = remember { { menuOpen.value = true } }) { Icon(Icons.Outlined.MoreVert, "Ещё") }
        // Tapping outside the menu or pressing back clears menuOpen, which collapses the menu on
        // the next recomposition.
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = remember { { menuOpen.value = false } }) {
            ChatOverflowMenu(coroutineScope, context, repo, peer, transferProgressMainHandler, galleryOpen, menuOpen, renameChatOpen, transferProgress, transferJob, transferLabel, notifSettingsOpen, purgeAttachChatConfirm, clearChatConfirm)
        }
    }
}
