/*
 * Click action that toggles playback of a voice message by passing its captured state, together
 * with the message, to toggleVoicePlayback. It carries the shared media player, the Compose state
 * for the playing voice id, progress and duration, the playing video-note id, the displayed
 * messages and the envelope map, so that the toggle function can read and update them.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.media.MediaPlayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.coroutines.CoroutineScope

import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessageEnvelope
import ru.lormetor.unlimited.data.MessengerRepository

internal class ToggleVoicePlaybackAction(
    private val msg: MessageEntity,
    private val scope: CoroutineScope,
    private val playingVoiceId: MutableState<String?>,
    private val audioPlayer: MediaPlayer,
    private val audioProgressMs: MutableIntState,
    private val audioDurationMs: MutableIntState,
    private val playingVideoNoteId: MutableState<String?>,
    private val repo: MessengerRepository,
    private val context: Context,
    private val displayedMessages: List<MessageEntity>,
    private val envelopes: SnapshotStateMap<String, MessageEnvelope>,
) : () -> Unit {
    override fun invoke() {
        // The argument order differs from the constructor order, and the message goes last.
        toggleVoicePlayback(
            scope,
            playingVoiceId,
            audioPlayer,
            audioProgressMs,
            audioDurationMs,
            playingVideoNoteId,
            repo,
            context,
            displayedMessages,
            envelopes,
            msg,
        )
    }
}
