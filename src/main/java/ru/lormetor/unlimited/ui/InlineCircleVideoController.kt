/*
 * Runs a CameraX session that shows a live preview and records SD video notes into an app cache
 * folder. bindCamera gets the camera provider asynchronously on the main executor, then
 * rebindUseCases binds preview and video capture, trying the chosen lens first and falling back to
 * the back camera. Facing, torch and recording calls all act through the provider, cameraControl
 * and videoCapture fields that a rebind fills in. startRecording returns false while videoCapture
 * is null, and the Finalize event clears the recording and passes the result to the caller on the
 * main dispatcher.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.PendingRecording
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Binds CameraX preview and video capture to an inline preview view.
 */
class InlineCircleVideoController(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val mainExecutor: Executor,
    private val scope: CoroutineScope,
    val previewView: PreviewView,
) {
    var videoCapture: VideoCapture<Recorder>? = null
    var provider: ProcessCameraProvider? = null
    var recording: Recording? = null

    /** True after `ProcessCameraProvider` bound [Preview] + [VideoCapture] session. */
    private var sessionBound = false

    /** Defaults to front camera. */
    private var useFrontCamera = true
    var torchOn = false
        private set

    /**
     * Each read builds the File and calls mkdirs, so the folder is created again if the cache was
     * cleared; the mkdirs result is ignored.
     */
    private val outDir: File
        get() = File(context.cacheDir, "vnotes_inline").apply { mkdirs() }

    fun bindCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener(
            {
                // If the provider future fails, the listener returns without storing provider, so
                // later facing changes cannot rebind.
                val cameraProvider = runCatching { cameraProviderFuture.get() }.getOrElse { return@addListener }
                provider = cameraProvider
                cameraProvider.unbindAll()
                rebindUseCases(cameraProvider)
            },
            mainExecutor,
        )
    }

    fun setFacingFront(useFront: Boolean) {
        if (useFrontCamera == useFront) return
        useFrontCamera = useFront
        // The torch is reset because rebindUseCases turns it on only when torchOn is true on the
        // back camera.
        torchOn = false
        // An active recording is stopped before rebinding, because the rebind unbinds the video
        // capture it writes from.
        runCatching {
            recording?.stop()
            recording = null
        }
        provider?.let { rebindUseCases(it) }
    }

    fun toggleFacing() {
        setFacingFront(!useFrontCamera)
    }

    fun setTorch(on: Boolean) {
        // On the front camera the request is ignored and the torch is forced off, which matches
        // torchAvailable.
        if (useFrontCamera) {
            torchOn = false
            runCatching { cameraControl?.enableTorch(false) }
            return
        }
        torchOn = on
        runCatching { cameraControl?.enableTorch(torchOn) }
    }

    /**
     * Returns the new torch state; on the front camera it always returns false and does not touch
     * cameraControl.
     */
    fun toggleTorch(): Boolean {
        if (useFrontCamera) {
            torchOn = false
            return false
        }
        torchOn = !torchOn
        runCatching { cameraControl?.enableTorch(torchOn) }
        return torchOn
    }

    fun torchAvailable(): Boolean = !useFrontCamera

    fun isVideoCaptureReady(): Boolean = sessionBound && videoCapture != null

    /**
     * Set only by a successful bind in rebindUseCases, and cleared by release and at the start of
     * each rebind.
     */
    var cameraControl: CameraControl? = null

    /**
     * Each step is wrapped on its own so a failing stop still lets unbindAll run; bindCamera must
     * be called again before reuse.
     */
    fun release() {
        runCatching {
            recording?.stop()
            recording = null
        }
        runCatching {
            provider?.unbindAll()
            provider = null
        }
        sessionBound = false
        videoCapture = null
        cameraControl = null
    }

    /**
     * The random UUID in the name gives each note its own file in outDir.
     */
    fun prepareOutputFile(): File = File(outDir, "vnote_${UUID.randomUUID()}.mp4")

    /**
     * @return true if recording started.
     */
    fun startRecording(file: File, withAudio: Boolean, onFinalize: (ok: Boolean, file: File) -> Unit): Boolean {
        val vc = videoCapture ?: return false
        var pending = vc.output.prepareRecording(
            context,
            FileOutputOptions.Builder(file).build(),
        )
        if (withAudio) {
            // If enabling audio throws, the original pending recording is kept, so the video is
            // recorded without sound.
            pending = runCatching { pending.withAudioEnabled() }.getOrElse { pending }
        }
        return runCatching {
            val rec = pending.start(mainExecutor) { ev ->
                if (ev is VideoRecordEvent.Finalize) {
                    recording = null
                    val ok = !ev.hasError()
                    // The event callback runs on mainExecutor; Main.immediate runs onFinalize at
                    // once when already on the main thread.
                    scope.launch(Dispatchers.Main.immediate) {
                        onFinalize(ok, file)
                    }
                }
            }
            recording = rec
            true
        }.getOrDefault(false)
    }

    fun stopRecordingSafe() {
        runCatching { recording?.stop() }
        // Keep `recording` non-null until the Finalize event of the [PendingRecording] fires.
    }

    private fun rebindUseCases(cameraProvider: ProcessCameraProvider) {
        // Drop stale refs so a partial rebind (try primary, fall back to BACK) can never
        // leave us with an orphaned reference to a session that's being torn down.
        sessionBound = false
        videoCapture = null
        cameraControl = null

        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        val recorder = Recorder.Builder()
            .setQualitySelector(QualitySelector.from(Quality.SD))
            .build()
        val vc = VideoCapture.withOutput(recorder)

        // Clears any earlier binding so the new preview and video capture are not added alongside
        // old use cases.
        cameraProvider.unbindAll()

        val selectorPrimary = if (useFrontCamera) {
            CameraSelector.DEFAULT_FRONT_CAMERA
        } else {
            CameraSelector.DEFAULT_BACK_CAMERA
        }

        fun tryBind(selector: CameraSelector): Boolean {
            return runCatching {
                val camera = cameraProvider.bindToLifecycle(lifecycleOwner, selector, preview, vc)
                cameraControl = camera.cameraControl
                // This restores the torch after a rebind on the back camera and forces it off on
                // the front camera.
                if (!useFrontCamera && torchOn) {
                    runCatching { cameraControl?.enableTorch(true) }
                } else {
                    runCatching { cameraControl?.enableTorch(false) }
                }
                true
            }.getOrDefault(false)
        }

        var bound = tryBind(selectorPrimary)
        if (!bound) {
            // Primary camera wasn't available — fall back to the back camera and
            // leave front mode.
            useFrontCamera = false
            runCatching { cameraProvider.unbindAll() }
            // For example, a front request with no front camera leaves useFrontCamera false, so
            // the torch controls then work on the back camera.
            bound = tryBind(CameraSelector.DEFAULT_BACK_CAMERA)
        }
        // vc is published only after a successful bind; if both binds fail, isVideoCaptureReady is
        // false and startRecording returns false.
        if (bound) {
            videoCapture = vc
            sessionBound = true
        } else {
            videoCapture = null
            sessionBound = false
            cameraControl = null
        }
    }
}
