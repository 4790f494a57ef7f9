package ru.lormetor.unlimited.ui

import ru.lormetor.unlimited.data.MessengerRepository

/**
 * Callback that starts the next inline-playable audio after msg in displayedMessages order; does
 * nothing if msg itself is not found as playable audio or no later audio exists.
 */
internal class PlayNextAudioAction(
        private val displayedMessages: List<ru.lormetor.unlimited.data.MessageEntity>,
    private val msg: ru.lormetor.unlimited.data.MessageEntity,
    private val envelopes: androidx.compose.runtime.snapshots.SnapshotStateMap<String, ru.lormetor.unlimited.data.MessageEnvelope>,
    private val scope: kotlinx.coroutines.CoroutineScope,
        private val playingVoiceId: androidx.compose.runtime.MutableState<String?>,
    private val audioPlayer: android.media.MediaPlayer,
        private val audioProgressMs: androidx.compose.runtime.MutableIntState,
        private val audioDurationMs: androidx.compose.runtime.MutableIntState,
        private val playingVideoNoteId: androidx.compose.runtime.MutableState<String?>,
        private val repo: MessengerRepository,
        private val context: android.content.Context,
    ) : () -> Unit {
        override fun invoke() {
            // Кандидаты — сообщения, стоящие в displayedMessages ПОСЛЕ текущего, у которых
            // есть встроенно воспроизводимое аудио — берём первый.
            val curIdx = displayedMessages.indexOfFirst { it.id == msg.id && ru.lormetor.unlimited.data.MessageEnvelope.looksLikeInlinePlayableAudio(envelopes[it.id]?.mime, envelopes[it.id]?.kind ?: ru.lormetor.unlimited.data.MessageKind.TEXT) }
            // msg missing from the list, or its envelope not playable audio, means there is no
            // position to continue from.
            if (curIdx < 0) return
            // Messages without an envelope count as TEXT, so they are skipped rather than played.
            val nextMsg = displayedMessages.drop(curIdx + 1).firstOrNull { next ->
                ru.lormetor.unlimited.data.MessageEnvelope.looksLikeInlinePlayableAudio(envelopes[next.id]?.mime, envelopes[next.id]?.kind ?: ru.lormetor.unlimited.data.MessageKind.TEXT)
            } ?: return
            toggleVoicePlayback(scope, playingVoiceId, audioPlayer, audioProgressMs, audioDurationMs, playingVideoNoteId, repo, context, displayedMessages, envelopes, nextMsg)
        }
    }
