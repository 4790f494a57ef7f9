/*
 * Draws a chat's input row and the recording overlay as stateless composables. All text, mode and
 * recording state comes from the caller, and every action goes back through callbacks. While a
 * recording runs, ChatComposer swaps its whole row for a hint and a stop button. Otherwise it
 * shows attach, the text field, and one trailing button. That button sends or confirms an edit
 * when there is text or an edit, and toggles the capture mode when the field is blank.
 * VoiceRecordingHud formats elapsed seconds and turns level values into bar heights.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.lormetor.unlimited.R

/** What the composer's hold-to-record button captures. */
enum class ComposerMediaMode { Voice, VideoCircle }

/**
 * The text row of a chat: attach, the message field, and send; with an empty field the button
 * switches the capture mode instead ([ComposerModeIcon]). Holding to record is the chat screen's
 * button beside it; while a hands-free capture runs this row only offers to stop and send it.
 */
@Composable
fun ChatComposer(
    text: String,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onAttach: () -> Unit,
    composerMediaMode: ComposerMediaMode,
    onToggleMediaMode: () -> Unit,
    isRecording: Boolean,
    isSending: Boolean,
    canPost: Boolean,
    modifier: Modifier = Modifier,
    onStartRecording: () -> Unit = {},
    onStopRecording: () -> Unit = {},
    isEditing: Boolean = false,
) {
    Row(modifier.padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // return@Row leaves the row lambda, so attach, the field and the send button are not drawn
        // during a recording.
        if (isRecording) {
            Text(stringResource(R.string.vnote_record_active_hint), Modifier.weight(1f).padding(horizontal = 12.dp))
            IconButton(onClick = onStopRecording) {
                Icon(Icons.Filled.Stop, stringResource(R.string.vnote_inline_stop_send), tint = MaterialTheme.colorScheme.error)
            }
            return@Row
        }
        // Attaching is blocked while a send is in progress as well as when posting is not allowed.
        IconButton(onClick = onAttach, enabled = canPost && !isSending) {
            Icon(Icons.Filled.AttachFile, stringResource(R.string.composer_attach_cd))
        }
        OutlinedTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.weight(1f),
            enabled = canPost,
            placeholder = { Text(stringResource(R.string.new_message_body_fallback)) },
            maxLines = 5,
        )
        // While editing, the confirm button shows even for blank text. Whitespace-only text
        // otherwise counts as empty and shows the mode toggle.
        if (text.isNotBlank() || isEditing) {
            IconButton(onClick = onSend, enabled = canPost && !isSending) {
                // Editing swaps the send arrow for a check mark; both use the same content
                // description.
                Icon(if (isEditing) Icons.Filled.Check else Icons.AutoMirrored.Filled.Send, stringResource(R.string.mesh_ble_send_confirm))
            }
        } else {
            // The mode toggle depends only on canPost, so it stays usable while a send is in
            // progress.
            IconButton(onClick = onToggleMediaMode, enabled = canPost) { ComposerModeIcon(composerMediaMode) }
        }
    }
}

/** Shown over the composer while a voice message records: time, live level bars, slide hint. */
@Composable
internal fun VoiceRecordingHud(timeSeconds: Int, waveBars: List<Int>, micDragHighlight: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.size(10.dp).background(Color.Red, CircleShape))
        // Minutes and zero-padded seconds: 75 gives "1:15", 5 gives "0:05".
        Text("%d:%02d".format(timeSeconds / 60, timeSeconds % 60))
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // Only the newest 32 levels are drawn. Height is 4 + level*24/100 dp in integer math:
            // 0 gives 4dp, 50 gives 16dp, 100 gives 28dp. Larger levels are not clamped.
            for (level in waveBars.takeLast(32)) {
                Box(Modifier.width(3.dp).height((4 + level * 24 / 100).dp).background(MaterialTheme.colorScheme.primary))
            }
            // The weighted spacer takes the leftover width, keeping the bars packed to the left
            // while there are few of them.
            Spacer(Modifier.weight(1f))
        }
        // When micDragHighlight is set, both the text and its color switch to the cancel-active,
        // error-colored form.
        Text(
            stringResource(if (micDragHighlight) R.string.voice_slide_cancel_active else R.string.voice_slide_cancel_hint),
            color = if (micDragHighlight) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
