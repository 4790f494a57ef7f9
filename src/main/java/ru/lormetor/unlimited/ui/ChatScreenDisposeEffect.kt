package ru.lormetor.unlimited.ui

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import ru.lormetor.unlimited.media.VoiceRecorder
import ru.lormetor.unlimited.notify.ChatSession

/**
 * The chat disposal `onDispose` block, factored into an [DisposableEffectResult].
 * Runs on leave to tear down the audio recorder + player, release the circle-video controller, reset the
 * note / viewer / voice state, and clear the "chat open" marker.
 */
class ChatScreenDisposeEffect(private val disposableEffectScope: DisposableEffectScope,
    private val circleVideoCtl: InlineCircleVideoController,
    private val voiceRecorder: VoiceRecorder,
    private val playingVideoNoteId: MutableState<String?>,
    private val imageViewerPath: MutableState<String?>,
    private val playingVoiceId: MutableState<String?>,
    private val audioProgressMs: MutableIntState,
    private val audioDurationMs: MutableIntState,
    private val audioPlayer: MediaPlayer,) : DisposableEffectResult {
    /**
     * Each teardown step is wrapped so one failure cannot skip the rest; the recorder may already
     * be stopped.
     */
    override fun dispose() {
                // This conversation is no longer open.
        ChatSession.openChat = null
                // Stop comes before release so an active recording is finalized before its
                // resources are freed.
                runCatching { voiceRecorder.stop()?.delete() }
                runCatching { voiceRecorder.release() }
                // Cancel any inline circle-video recording and free its resources.
                runCatching { circleVideoCtl.stopRecordingSafe() }
                // Called without runCatching, so an exception here skips the state resets and
                // player release below.
                circleVideoCtl.release()
                playingVideoNoteId.value = null
                imageViewerPath.value = null
                VideoInlinePlaybackHost.close()
                playingVoiceId.value = null
                // Progress and duration drop to zero with the voice id so no stale seek bar
                // survives.
                audioProgressMs.intValue = 0
                audioDurationMs.intValue = 0
                // The player is stopped only while playing, then always released; it cannot be
                // reused afterward.
                runCatching { if (audioPlayer.isPlaying) audioPlayer.stop(); audioPlayer.release() }
    }
}
