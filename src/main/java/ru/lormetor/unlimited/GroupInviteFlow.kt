/*
 * Completes a group invite: the URI is parsed on the calling dispatcher and joined through the
 * repository on the IO dispatcher. The pending invite is cleared whatever the outcome. A long
 * toast then reports the result, and on success a request to open the group's chat is emitted.
 */
package ru.lormetor.unlimited

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lormetor.unlimited.data.GroupInviteCodec
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.data.joinGroupFromInviteUri

suspend fun joinGroupFromInvite(activity: MainActivity, uri: Uri) {
        val parsed = GroupInviteCodec.parseInviteUri(uri)
        val res =
            withContext(Dispatchers.IO) {
                activity.repo.joinGroupFromInviteUri(uri)
            }
        activity.clearPendingGroupInviteUri()
        // Success needs both a successful join and a parseable URI, which is what lets the
        // parsed!! below hold.
        val ok = res.isSuccess && parsed != null
        Toast.makeText(
            activity,
            if (ok) activity.getString(R.string.group_join_ok) else activity.getString(R.string.group_join_fail),
            Toast.LENGTH_LONG,
        ).show()
        if (ok) {
            val gid =
                MessengerRepository.normPub(parsed!!.groupId)
            activity.openChatRequests.tryEmit(MainActivity.OpenChatRequest(gid, "_"))
        }
    }
