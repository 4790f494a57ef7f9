package ru.lormetor.unlimited.ui

import android.media.MediaPlayer
import android.text.format.DateFormat
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessageEnvelope
import ru.lormetor.unlimited.data.MessageKind
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.data.ReactionEntity
import ru.lormetor.unlimited.ui.theme.MeshGlassShapeBubble

/** The emoji offered in a message's actions menu. */
private val ReactionEmojis = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/**
 * One message of a chat: the bubble (text with the search hit marked, photo, round video, voice or
 * audio, video, PDF or other file), its time and delivery state, and the reactions under it.
 * [isSelected] opens the actions menu at the bubble; pin and retry are done here through [repo].
 *
 * [reactionRows] are what hangs under the message: its [ReactionEntity] rows ([selfId]'s own are
 * outlined). [highlightRange] is the search hit in the text, as (start, end). Groups store no
 * sender per message, so [showSender] has no name to show; copy and edit have nothing behind them
 * ([onCopy], [onEdit] stay unwired).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageRow(
    modifier: Modifier = Modifier,
    message: MessageEntity,
    envelope: MessageEnvelope,
    selfId: String,
    reactionRows: List<*>,
    peerId: String,
    repo: MessengerRepository,
    isSelected: Boolean,
    index: Int,
    count: Int,
    onClick: () -> Unit,
    onReaction: (String) -> Unit,
    onLongClick: () -> Unit,
    onReply: () -> Unit,
    onForward: () -> Unit,
    showSender: Boolean,
    onCopy: () -> Unit = {},
    onDelete: () -> Unit,
    onEdit: () -> Unit = {},
    onOpenMedia: () -> Unit,
    onOpenImageMessage: (String) -> Unit,
    highlightRange: Pair<*, *>?,
    onDismissMenu: () -> Unit,
) {
    val out = message.outgoing
    val scope = rememberCoroutineScope()
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .padding(top = if (index == 0) 8.dp else 2.dp, bottom = if (index == count - 1) 8.dp else 2.dp),
        horizontalArrangement = if (out) Arrangement.End else Arrangement.Start,
    ) {
        Column(Modifier.widthIn(max = 300.dp), horizontalAlignment = if (out) Alignment.End else Alignment.Start) {
            Box {
                Surface(
                    shape = MeshGlassShapeBubble,
                    color = if (out) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
                ) {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                        MessageBubbleBody(message, envelope, repo, onOpenMedia, onOpenImageMessage)
                        val text = envelope.text
                        if (!text.isNullOrBlank()) {
                            val start = highlightRange?.first as? Int
                            val end = highlightRange?.second as? Int
                            Text(
                                buildAnnotatedString {
                                    append(text)
                                    if (start != null && end != null && start in 0 until end && end <= text.length) {
                                        addStyle(SpanStyle(background = Color(0x80FFD54F)), start, end)
                                    }
                                },
                            )
                        }
                        MessageFooter(message, onRetry = {
                            scope.launch { runCatching { repo.retryOnlinePublish(peerId, message.id) } }
                        })
                    }
                }
                DropdownMenu(expanded = isSelected, onDismissRequest = onDismissMenu) {
                    Row {
                        for (emoji in ReactionEmojis) {
                            TextButton(onClick = { onDismissMenu(); onReaction(emoji) }) { Text(emoji) }
                        }
                    }
                    DropdownMenuItem(text = { Text(stringResource(R.string.home_reply_to_hint)) }, onClick = { onDismissMenu(); onReply() })
                    DropdownMenuItem(
                        text = { Text(stringResource(if (message.pinnedAt == 0L) R.string.action_pin_message else R.string.action_unpin_message)) },
                        onClick = { onDismissMenu(); scope.launch { toggleMessagePinned(repo, peerId, message) } },
                    )
                    DropdownMenuItem(text = { Text(stringResource(R.string.action_forward_message)) }, onClick = { onDismissMenu(); onForward() })
                    DropdownMenuItem(text = { Text(stringResource(R.string.action_delete_message)) }, onClick = { onDismissMenu(); onDelete() })
                }
            }
            val reactions = reactionRows.filterIsInstance<ReactionEntity>().groupBy { it.emoji }
            if (reactions.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 2.dp)) {
                    for ((emoji, rows) in reactions) {
                        val mine = rows.any { it.reactorKey == selfId }
                        Text(
                            if (rows.size > 1) "$emoji ${rows.size}" else emoji,
                            Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(MaterialTheme.colorScheme.secondaryContainer)
                                .then(if (mine) Modifier.border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp)) else Modifier)
                                .clickable { onReaction(emoji) }
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                        )
                    }
                }
            }
        }
    }
}

/** The attachment part of a bubble; text-only messages have none. */
@Composable
private fun MessageBubbleBody(
    message: MessageEntity,
    env: MessageEnvelope,
    repo: MessengerRepository,
    onOpenMedia: () -> Unit,
    onOpenImageMessage: (String) -> Unit,
) {
    val kind = env.kind
    when {
        kind == MessageKind.IMAGE -> {
            val bitmap by produceState<ImageBitmap?>(null, message.id) {
                value = withContext(Dispatchers.IO) { runCatching { loadGalleryBitmap(repo, message) }.getOrNull() }
            }
            val open = Modifier.clickable(onClick = OpenImageMessageAction(onOpenImageMessage, message))
            val photo = stringResource(R.string.image_viewer_title)
            val b = bitmap
            if (b != null) {
                Image(b, photo, open.widthIn(max = 260.dp).heightIn(max = 320.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Fit)
            } else {
                Box(open.size(160.dp).background(Color.Black.copy(alpha = 0.1f), RoundedCornerShape(12.dp)), Alignment.Center) { Text(photo) }
            }
        }
        MessageEnvelope.isVideoNote(kind, env.mime, env.fileName) ->
            Box(
                Modifier.size(180.dp).clip(CircleShape).background(Color.Black).clickable(onClick = onOpenMedia),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.PlayArrow, stringResource(R.string.vnote_title), tint = Color.White, modifier = Modifier.size(48.dp)) }
        MessageEnvelope.looksLikeInlinePlayableAudio(env.mime, kind) -> {
            val durationMs by produceState(0L, message.id) {
                value = withContext(Dispatchers.IO) { audioDurationMs(repo, message) }
            }
            val label = if (MessageEnvelope.looksLikeVoice(env.mime, env.fileName, kind)) R.string.file_bubble_voice_label else R.string.file_bubble_audio_label
            Row(Modifier.clickable(onClick = onOpenMedia), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.PlayArrow, null)
                Text(stringResource(label) + " · " + formatDuration(durationMs), Modifier.padding(start = 6.dp))
            }
        }
        kind == MessageKind.FILE -> {
            val video = MessageEnvelope.looksLikeInlinePlayableVideo(env.mime, kind)
            val pdf = MessageEnvelope.looksLikeInlinePdf(env.mime, env.fileName, kind)
            val name = env.fileName ?: ""
            Row(
                if (video || pdf) Modifier.clickable(onClick = onOpenMedia) else Modifier,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(if (video) Icons.Filled.Movie else if (pdf) Icons.Filled.PictureAsPdf else Icons.AutoMirrored.Filled.InsertDriveFile, null)
                Text(
                    when {
                        video -> stringResource(R.string.file_bubble_video_label) + " · " + name
                        pdf -> stringResource(R.string.file_bubble_pdf_label) + " · " + name
                        else -> name
                    },
                    Modifier.padding(horizontal = 6.dp).weight(1f, fill = false),
                )
                if (!video && !pdf) {
                    IconButton(onClick = onOpenMedia) { Icon(Icons.Filled.OpenInNew, stringResource(R.string.file_open_external_cd)) }
                }
            }
        }
    }
}

/** Time, then for own messages the online queue state or the delivery and read mark. */
@Composable
private fun MessageFooter(message: MessageEntity, onRetry: () -> Unit) {
    val context = LocalContext.current
    Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        val small = MaterialTheme.typography.labelSmall
        Text(DateFormat.getTimeFormat(context).format(message.timestamp), style = small)
        if (!message.outgoing) return@Row
        when (message.channel) {
            "online_queued" -> Text(stringResource(R.string.message_online_queued), style = small)
            "online_sending" -> Text(stringResource(R.string.message_online_sending), style = small)
            "publish_failed" -> {
                Text(stringResource(R.string.message_publish_failed), style = small, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = onRetry) { Text(stringResource(R.string.message_retry_publish), style = small) }
            }
            else -> Icon(
                if (message.remoteDeliveredAt > 0 || message.remoteReadAt > 0) Icons.Filled.DoneAll else Icons.Filled.Done,
                stringResource(
                    when {
                        message.remoteReadAt > 0 -> R.string.message_receipt_read_cd
                        message.remoteDeliveredAt > 0 -> R.string.message_receipt_delivered_cd
                        else -> R.string.message_receipt_sent_cd
                    },
                ),
                Modifier.size(14.dp),
                tint = if (message.remoteReadAt > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** The envelope carries no duration, so it is read from the decrypted file; 0 when unknown. */
private suspend fun audioDurationMs(repo: MessengerRepository, message: MessageEntity): Long = runCatching {
    val f = repo.materializeAttachmentFile(message) ?: return 0L
    val player = MediaPlayer()
    try {
        player.setDataSource(f.absolutePath)
        player.prepare()
        player.duration.toLong().coerceAtLeast(0L)
    } finally {
        player.release()
    }
}.getOrDefault(0L)

internal fun formatDuration(ms: Long): String {
    val s = ms / 1000
    return "%d:%02d".format(s / 60, s % 60)
}
