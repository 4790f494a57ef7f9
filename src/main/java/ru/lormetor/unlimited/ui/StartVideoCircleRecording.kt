/*
 * Starts a circle video-note recording after a chain of checks: sending allowed, camera
 * permission, then a wait for the controller's video capture. Each check that fails shows a toast
 * or returns quietly, and only a fully successful start marks the session active. The discard flag
 * is cleared before recording starts and is read and cleared again in the finish callback. The
 * result then goes to sendRecordedVideoNote on the main dispatcher. The mutex is released in
 * finally on every path.
 */
package ru.lormetor.unlimited.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessengerRepository

/**
 * Starts a circle video recording with [circleVideoCtl], guarded by [videoStartMutex] so only one
 * start runs at a time. Waits up to 500 × 10 ms for the video capture, rebinding the camera
 * once along the way.
 */
internal suspend fun CoroutineScope.startVideoCircleRecording(
    videoStartMutex: Mutex,
    sendingAllowed: Boolean,
    contactBlocked: Boolean,
    context: Context,
    cameraPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    circleVideoCtl: InlineCircleVideoController,
    haptic: HapticFeedback,
    videoDiscardPending: MutableState<Boolean>,
    scope: CoroutineScope,
    videoSessionActive: MutableState<Boolean>,
    replyingTo: MutableState<MessageEntity?>,
    repo: MessengerRepository,
    peer: String,
    transferProgressMainHandler: Handler,
    transferProgress: MutableState<Pair<Int, Int>?>,
    transferJob: MutableState<Job?>,
    transferLabel: MutableState<String>,
    /** Set to the controller's torch state once recording has started. */
    videoHudTorchDisplayed: MutableState<Boolean>,
) {
    // tryLock rather than lock, so a second request during a start returns at once instead of
    // queueing. Because this return is outside try, unlock only ever runs after a successful lock.
    if (!videoStartMutex.tryLock()) return
    try {
        // A blocked contact gets the blocked banner text; any other refusal gets the read-only
        // text.
        if (!sendingAllowed) {
            Toast.makeText(
                context,
                if (contactBlocked) {
                    context.getString(R.string.chat_blocked_banner)
                } else {
                    context.getString(R.string.chat_read_only_banner)
                },
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        val cameraGranted =
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        // Recording does not start here even if the user grants the permission; another call is
        // needed afterwards.
        if (!cameraGranted) {
            Toast.makeText(context, context.getString(R.string.vnote_permission_camera), Toast.LENGTH_SHORT).show()
            cameraPermLauncher.launch(Manifest.permission.CAMERA)
            return
        }
        // Audio permission is optional: without it the recording still starts, with false passed
        // to startRecording.
        val audioGranted =
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        var i = 0
        while (!circleVideoCtl.isVideoCaptureReady() && i < 500) {
            // Cancellation ends the wait quietly, without the "preparing" toast.
            if (!isActive) return
            // One rebind after about 1.2 seconds (120 × 10 ms) in case the first bind never
            // produced a video capture; it is not repeated.
            if (i == 120) circleVideoCtl.bindCamera()
            delay(10)
            i++
        }
        if (!isActive) return
        // Reached after 500 polls, about 5 s plus scheduling overhead, if the capture never became
        // ready.
        if (!circleVideoCtl.isVideoCaptureReady()) {
            Toast.makeText(context, context.getString(R.string.vnote_camera_preparing), Toast.LENGTH_SHORT).show()
            return
        }
        val out = circleVideoCtl.prepareOutputFile()
        // Cleared before starting so a flag left over from an earlier recording cannot discard
        // this one.
        videoDiscardPending.value = false
        val started =
            circleVideoCtl.startRecording(out, audioGranted) { ok, recorded ->
                val discard = videoDiscardPending.value
                videoDiscardPending.value = false
                // Launched in the passed scope rather than this receiver, so the send can still
                // run after this start coroutine has finished.
                scope.launch(Dispatchers.Main) {
                    sendRecordedVideoNote(
                        discard,
                        ok,
                        context,
                        videoSessionActive,
                        recorded,
                        replyingTo,
                        repo,
                        peer,
                        transferProgressMainHandler,
                        transferProgress,
                        scope,
                        transferJob,
                        transferLabel,
                    )
                }
            }
        // If cancelled while startRecording ran, the recording is stopped and the unused output
        // file removed.
        if (!isActive) {
            circleVideoCtl.stopRecordingSafe()
            runCatching { out.delete() }
            return
        }
        if (!started) {
            // runCatching keeps a failed delete from skipping the error toast.
            runCatching { out.delete() }
            Toast.makeText(context, context.getString(R.string.vnote_record_start_error), Toast.LENGTH_SHORT).show()
            return
        }
        videoSessionActive.value = true
        // The HUD torch indicator copies the controller's state once recording has started.
        videoHudTorchDisplayed.value = circleVideoCtl.torchOn
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    } finally {
        videoStartMutex.unlock()
    }
}
