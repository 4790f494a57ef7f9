/*
 * Changes a group's catalog listing on the IO dispatcher, then either shows a long failure toast
 * or, on success, stores the new flag and reloads the group into the given Compose states.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.ChatGroupEntity
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.data.RoomCatalogHubUnsupportedException

suspend fun publishCatalogListing(
                                   listed: Boolean,
                                   context: Context,
                                   repo: MessengerRepository,
                                   groupId: String,
                                   catalogListedLocal: MutableState<Boolean?>,
                                   group: MutableState<ChatGroupEntity?>
) {
    val r = withContext(Dispatchers.IO) { setCatalogListed(repo, groupId, listed) }
    if (r.isFailure) {
        val ex = r.exceptionOrNull()
        val msg = if (ex is RoomCatalogHubUnsupportedException) {
            context.getString(R.string.room_catalog_hub_unsupported)
        } else {
            // Any other failure shows its message, or "?" when the exception has none.
            context.getString(R.string.group_catalog_publish_fail, ex?.message ?: "?")
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        return
    }
    // Both states change only after success, and the group reload follows the flag write.
    catalogListedLocal.value = listed
    group.value = withContext(Dispatchers.IO) { loadChatGroup(repo, groupId) }
}
