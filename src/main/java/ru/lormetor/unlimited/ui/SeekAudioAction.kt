package ru.lormetor.unlimited.ui

import android.media.MediaPlayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Slider callback that forwards a position in milliseconds to the currently playing audio, keeping
 * the shown progress in step.
 */
internal class SeekAudioAction(
    private val audioPlayer: MediaPlayer,
    private val playingVoiceId: MutableState<String?>,
    private val audioProgressMs: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(position: Int) {
        seekActiveAudioTo(audioPlayer, playingVoiceId, audioProgressMs, position)
    }
}
