package ru.lormetor.unlimited.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Records one voice message at a time into a temporary `.m4a` (AAC in MPEG-4) in the cache; the
 * caller reads the file that [stop] returns and deletes it.
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    val isRecording: Boolean get() = recorder != null

    /** Starts recording; false when the microphone can't be opened (the temp file is removed). */
    fun start(): Boolean {
        // A second start keeps the running recording and its file, and reports success.
        if (recorder != null) return true
        // The file exists before the recorder is set up, so every failure below must delete it.
        val out = File.createTempFile("voice_", ".m4a", File(context.cacheDir, "voice").apply { mkdirs() })
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        return runCatching {
            // MediaRecorder requires this order: source, format, encoder, parameters, output file,
            // prepare, start. Any other order throws IllegalStateException.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44_100)
            r.setAudioEncodingBitRate(64_000)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            // State is set only after start succeeds, so isRecording stays false after a failure.
            recorder = r
            file = out
            true
        }.getOrElse {
            runCatching { r.release() }
            out.delete()
            false
        }
    }

    /** The loudness since the last call, 0..32767; the HUD draws its wave bars from it. */
    fun maxAmplitude(): Int = runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)

    /**
     * Stops and returns the recorded file, or null when nothing was recording. A recording too
     * short to be finalized makes MediaRecorder throw; its file is deleted and the error passed on.
     */
    fun stop(): File? {
        val r = recorder ?: return null
        val f = file
        // Fields are cleared before stop, so even a throwing stop leaves the recorder idle and
        // ready for start.
        recorder = null
        file = null
        try {
            r.stop()
        } catch (e: RuntimeException) {
            f?.delete()
            throw e
        } finally {
            runCatching { r.release() }
        }
        return f
    }

    /** Drops a recording still running, with its file. */
    fun release() {
        val r = recorder ?: return
        recorder = null
        // Errors are ignored because the file is discarded anyway.
        runCatching { r.stop() }
        runCatching { r.release() }
        file?.delete()
        file = null
    }
}
