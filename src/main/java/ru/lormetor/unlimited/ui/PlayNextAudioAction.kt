/*
 * Moves to the next playable audio message in the displayed list. On invoke it finds the current
 * message, scans forward for the first message whose envelope looks like inline-playable audio,
 * and passes that message to toggleVoicePlayback along with the shared player state.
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
import ru.lormetor.unlimited.data.MessageKind
import ru.lormetor.unlimited.data.MessengerRepository

internal class PlayNextAudioAction(
        private val displayedMessages: List<MessageEntity>,
    private val msg: MessageEntity,
    private val envelopes: SnapshotStateMap<String, MessageEnvelope>,
    private val scope: CoroutineScope,
        private val playingVoiceId: MutableState<String?>,
    private val audioPlayer: MediaPlayer,
        private val audioProgressMs: MutableIntState,
        private val audioDurationMs: MutableIntState,
        private val playingVideoNoteId: MutableState<String?>,
        private val repo: MessengerRepository,
        private val context: Context,
    ) : () -> Unit {
        override fun invoke() {
            // Кандидаты — сообщения, стоящие в displayedMessages ПОСЛЕ текущего, у которых
            // есть встроенно воспроизводимое аудио — берём первый.
            val curIdx = displayedMessages.indexOfFirst { it.id == msg.id && MessageEnvelope.looksLikeInlinePlayableAudio(envelopes[it.id]?.mime, envelopes[it.id]?.kind ?: MessageKind.TEXT) }
            if (curIdx < 0) return
            // Example: with the list [A audio, B text, C audio] and msg A, curIdx is 0, drop(1)
            // leaves [B, C], and C is chosen. At the end of the list nothing plays.
            val nextMsg = displayedMessages.drop(curIdx + 1).firstOrNull { next ->
                MessageEnvelope.looksLikeInlinePlayableAudio(envelopes[next.id]?.mime, envelopes[next.id]?.kind ?: MessageKind.TEXT)
            } ?: return
            toggleVoicePlayback(scope, playingVoiceId, audioPlayer, audioProgressMs, audioDurationMs, playingVideoNoteId, repo, context, displayedMessages, envelopes, nextMsg)
        }
    }
