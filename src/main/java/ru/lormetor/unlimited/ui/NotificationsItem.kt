/*
 * Shows the notifications settings as a full-width card in a lazy list item, forwarding all
 * arguments to NotificationsCardContent. The permission launcher and MutableState holders belong
 * to the caller, so values the content writes stay in the caller's state.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.lormetor.unlimited.data.MessengerRepository

/** Notifications card. */
@Composable
fun LazyItemScope.NotificationsItem(
    context: Context,
    repository: MessengerRepository,
    notifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    notifEnabled: MutableState<Boolean>,
    status: MutableState<String>,
    notifSound: MutableState<Boolean>
) {
    Card(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        // Arguments are positional; notifEnabled and notifSound share a type and would silently
        // swap if reordered.
        NotificationsCardContent(context, repository, notifPermLauncher, notifEnabled, status, notifSound)
    }
}
