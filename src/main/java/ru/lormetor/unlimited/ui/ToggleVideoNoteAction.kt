/*
 * Toggles playback of one video note. Invoking the note that is already playing clears the playing
 * id. Any other note first stops the shared audio player and clears voice playback and its
 * progress, then becomes the playing note.
 */
package ru.lormetor.unlimited.ui

import android.media.MediaPlayer
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.data.MessageEntity

internal class ToggleVideoNoteAction(
    private val msg: MessageEntity,
    private val box: BoxScope,
    private val playingVideoNoteId: MutableState<String?>,
    private val audioPlayer: MediaPlayer,
    private val playingVoiceId: MutableState<String?>,
    private val audioProgressMs: MutableIntState,
    private val audioDurationMs: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        if (playingVideoNoteId.value == msg.id) {
            playingVideoNoteId.value = null
        } else {
            // Audio is reset before the id is set, so voice playback stops before the video note
            // starts.
            stopAndResetAudioPlayer(audioPlayer)
            playingVoiceId.value = null
            audioProgressMs.intValue = 0
            audioDurationMs.intValue = 0
            playingVideoNoteId.value = msg.id
        }
    }
}
