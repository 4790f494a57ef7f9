package ru.lormetor.unlimited.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessageEnvelope
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.media.VoiceRecorder

/**
 * Ends a voice recording on release of the mic: the reply target is taken now, the stop and the
 * send run off the main thread.
 */
internal fun finishVoiceRecording(
    cancelled: Boolean,
    rec: VoiceRecorder,
    scope: CoroutineScope,
    context: Context,
    repo: MessengerRepository,
    peer: String,
    replyingTo: MutableState<MessageEntity?>,
) {
    // The reply id is read here, on the calling thread, before the launch. A reply picked or
    // cleared while the stop and send run does not change which message this note answers.
    val replySnap = replyingTo.value?.id
    scope.launch(Dispatchers.IO) { finishVoiceRecordingSend(cancelled, rec, context, repo, peer, replySnap, replyingTo) }
}

/**
 * Background half of [finishVoiceRecording]. Stops the recorder and, unless the user cancelled,
 * sends the recorded voice note, then hops to Main to clear the reply or show the error.
 *
 * The temp `.m4a` is deleted on every path.
 */
private suspend fun finishVoiceRecordingSend(
    cancelled: Boolean,
    rec: VoiceRecorder,
    context: Context,
    repo: MessengerRepository,
    peer: String,
    replySnap: String?,
    replyingTo: MutableState<MessageEntity?>
) {
    // A failing stop yields null, which is treated like a cancel so nothing is sent.
    val file = runCatching { rec.stop() }.getOrNull()
    // Delete is wrapped because on cancel the file may be absent or already gone.
    if (cancelled || file == null) { runCatching { file?.delete() }; return }
    // The bytes are held in memory so the temp file can be removed before the network send.
    val bytes = runCatching { file.readBytes() }.getOrNull()
    // A read failure drops the note with no message to the user; the temp file is still removed.
    if (bytes == null) { file.delete(); return }
    file.delete()
    // A voice note larger than 32 MiB is not sent.
    if (bytes.size > MessageEnvelope.MAX_ATTACHMENT_BYTES) {
        // The temp file is already deleted at this point, so an oversized note is lost, not kept
        // for another try.
        withContext(Dispatchers.Main) { FinishVoiceRecordingTooLong(context)() }
        return
    }
    runCatching {
        // The millisecond timestamp keeps names distinct across consecutive notes.
        val name = "voice_${System.currentTimeMillis()}.m4a"
        repo.sendAttachment(
            peer, bytes, "audio/mp4", name,
            null, replySnap
        )
    }.fold(
        onSuccess = {
            withContext(Dispatchers.Main) {
                // The reply is cleared only after a successful send. A failed send keeps it, so
                // the next message still answers the same one.
                clearReplyAndNotifyOffline(replyingTo, repo, context)
            }
        },
        onFailure = { e ->
            withContext(Dispatchers.Main) { FinishVoiceRecordingFailed(context, e)() }
        }
    )
}
