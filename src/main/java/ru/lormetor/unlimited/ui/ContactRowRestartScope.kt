package ru.lormetor.unlimited.ui

import androidx.compose.runtime.Composer
import ru.lormetor.unlimited.data.ContactEntity
import ru.lormetor.unlimited.data.PeerMessageSummary

// Hands the captured arguments back to the composable when its scope recomposes.
class ContactRowRestartScope(
    val contact: ContactEntity,
    val summary: PeerMessageSummary?,
    val selfId: String,
    val unreadCount: Int,
    val onClick: () -> Unit,
    val onLongClick: () -> Unit,
    val onCall: () -> Unit,
    val onRename: (String) -> Unit,
    val onDelete: () -> Unit,
    val changed: Int
) : (Composer, Int) -> Unit {

    /**
     * This row uses a single changed word and no defaults. Keep the argument order matching
     * restartContactRow, since several callbacks share a type.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        restartContactRow(
            contact, summary, selfId, unreadCount, onClick, onLongClick, onCall, onRename, onDelete, changed,
            composer, changedFlags
        )
    }
}
