package ru.lormetor.unlimited.ui

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import kotlin.math.max

/**
 * Plays one looping video file on a TextureView and crops it to fill the view. Playback waits
 * until both a path and a surface texture exist.
 */
class VideoNoteCirclePlayerView(context: Context) : FrameLayout(context) {
    private val textureView = TextureView(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    /**
     * Path requested by play(); kept across surface loss so a new surface can restart it.
     */
    private var pendingPath: String? = null
    /**
     * Path the current player was built for; cleared on every release so the next attempt
     * rebuilds.
     */
    private var appliedPath: String? = null
    private var mediaPlayer: MediaPlayer? = null
    /** Set once the current player is prepared; start() before that puts it into its error state. */
    private var prepared = false
    /** The player's surface on the texture, released with the player. */
    private var surface: Surface? = null

    private val surfaceListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            tryStartPlayback()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            applyVideoTransform()
        }

        // Returning true lets the TextureView release the SurfaceTexture, so the player must drop
        // it first.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            releasePlayerInternal()
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
    }

    private val layoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        applyVideoTransform()
    }

    init {
        addView(textureView)
        textureView.surfaceTextureListener = surfaceListener
        textureView.addOnLayoutChangeListener(layoutChangeListener)
    }

    fun play(path: String) {
        if (path.isBlank()) return
        pendingPath = path
        if (textureView.isAvailable) {
            tryStartPlayback()
        }
    }

    private fun tryStartPlayback() {
        val path = pendingPath ?: return

        // Same path with a live player: resume instead of rebuilding, so repeated play() calls
        // don't restart the video. While it is still preparing, its prepared listener starts it.
        if (appliedPath == path && mediaPlayer != null) {
            val mp = mediaPlayer ?: return
            if (prepared && !mp.isPlaying) {
                runCatching { mp.start() }
            }
            // Posted so the transform runs after the pending layout pass has set the view size.
            textureView.post { applyVideoTransform() }
            return
        }

        // Any previous player is released before a new one is built, so at most one player exists.
        releasePlayerInternal()
        appliedPath = path

        // Without a surface, appliedPath stays set but mediaPlayer is null, so the next attempt
        // still rebuilds.
        val surfaceTexture = textureView.surfaceTexture ?: return
        val mp = MediaPlayer()
        mediaPlayer = mp

        runCatching {
            mp.setSurface(Surface(surfaceTexture).also { surface = it })
            mp.setDataSource(path)
            mp.isLooping = true
            mp.setOnPreparedListener {
                prepared = true
                runCatching { it.start() }
                textureView.post { applyVideoTransform() }
            }
            mp.setOnVideoSizeChangedListener { _, _, _ ->
                textureView.post { applyVideoTransform() }
            }
            // Returning true marks the error handled, so no completion callback follows.
            mp.setOnErrorListener { _, _, _ ->
                releasePlayerInternal()
                true
            }
            mp.prepareAsync()
        }.onFailure {
            // Any setup failure, such as a bad path, leaves no player behind.
            releasePlayerInternal()
        }
    }

    // Scales the video to fill the view, cropping the overflow around the center.
    private fun applyVideoTransform() {
        val mp = mediaPlayer ?: return
        val vw = mp.videoWidth
        val vh = mp.videoHeight
        val tw = textureView.width
        val th = textureView.height
        if (vw <= 0 || vh <= 0 || tw <= 0 || th <= 0) return

        // The larger ratio makes both sides cover the view. Example: 640x480 video in a 300x300
        // view gives scale max(0.469, 0.625) = 0.625. The view already stretches the video to its
        // bounds, so each side is scaled from the view's size to the covering size, 400x300 here.
        val scale = max(tw.toFloat() / vw.toFloat(), th.toFloat() / vh.toFloat())
        val matrix = Matrix()
        matrix.setScale(vw * scale / tw, vh * scale / th, 0f, 0f)
        // Centers the overflow. In that example the width is 400, so dx = (300 - 400) / 2 = -50
        // and dy = 0.
        val dx = (tw - vw * scale) / 2f
        val dy = (th - vh * scale) / 2f
        matrix.postTranslate(dx, dy)
        textureView.setTransform(matrix)
    }

    /**
     * stop() and release() are each wrapped, so a player in an invalid state still gets released.
     */
    private fun releasePlayerInternal() {
        appliedPath = null
        prepared = false
        mediaPlayer?.let { player ->
            runCatching { player.stop() }
            runCatching { player.release() }
        }
        mediaPlayer = null
        surface?.release()
        surface = null
    }

    /**
     * Also clears the pending path, so a later surface callback does not start playback again.
     */
    fun release() {
        pendingPath = null
        releasePlayerInternal()
    }
}
