/*
 * Passes every argument unchanged and in the same order to toggleVoicePlayback, adding no logic of
 * its own. Voice playback can therefore be triggered through this suspend function.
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

internal suspend fun toggleVoicePlaybackStep(
    scope: CoroutineScope,
    playingVoiceId: MutableState<String?>,
    audioPlayer: MediaPlayer,
    audioProgressMs: MutableIntState,
    audioDurationMs: MutableIntState,
    playingVideoNoteId: MutableState<String?>,
    repo: MessengerRepository,
    context: Context,
    displayedMessages: List<MessageEntity>,
    envelopes: SnapshotStateMap<String, MessageEnvelope>,
    next: MessageEntity,
) {
    // The result of toggleVoicePlayback is discarded. Any exception it throws reaches the caller,
    // since nothing is caught here.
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
        next,
    )
}
