package ru.lormetor.unlimited.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessageEnvelope
import ru.lormetor.unlimited.data.MessengerRepository

// Hands the captured arguments back to the composable when its scope recomposes.
class MessageRowRestartScope(
    val modifier: Modifier,
    val message: MessageEntity,
    val envelope: MessageEnvelope,
    val selfId: String,
    val attachments: List<*>,
    val peerId: String,
    val repo: MessengerRepository,
    val isSelected: Boolean,
    val index: Int,
    val count: Int,
    val onClick: () -> Unit,
    val onReaction: (String) -> Unit,
    val onLongClick: () -> Unit,
    val onReply: () -> Unit,
    val onForward: () -> Unit,
    val showSender: Boolean,
    val onCopy: () -> Unit,
    val onDelete: () -> Unit,
    val onEdit: () -> Unit,
    val onOpenMedia: () -> Unit,
    val onOpenImageMessage: (String) -> Unit,
    val highlightRange: Pair<*, *>?,
    val onDismissMenu: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int
) : (Composer, Int) -> Unit {

    /**
     * Same argument list as the early-exit scope but targets restartMessageRow. Keep the order
     * identical to that function's parameters: many callbacks share the () -> Unit type, so a
     * swapped position still compiles. The captured changed words and defaults are passed back
     * unchanged.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        restartMessageRow(
            modifier, message, envelope, selfId, attachments, peerId, repo, isSelected, index, count, onClick,
            onReaction, onLongClick, onReply, onForward, showSender, onCopy, onDelete, onEdit, onOpenMedia,
            onOpenImageMessage, highlightRange, onDismissMenu, changed, changed1, changed2, defaults,
            composer, changedFlags
        )
    }
}
