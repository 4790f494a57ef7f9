/*
 * Plays a local video file full screen in an ExoPlayer shown through a PlayerView inside Compose,
 * with a top bar to close, save to the gallery and enter picture-in-picture. One player is created
 * per path, and three disposable effects attach PiP-state handling, a player listener, and the
 * media session with the media item; disposing them releases the session and the player. The
 * PlayerView instance and the reported video size live in remembered state so the PiP helpers can
 * read them. Entering PiP and later size changes both build parameters through buildPipParams,
 * which bounds the aspect ratio with pipRational and adds the view's visible rectangle as a source
 * hint.
 */
package ru.lormetor.unlimited.ui

import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.Rational
import android.view.LayoutInflater
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.annotation.OptIn
import androidx.annotation.RequiresApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.File
import kotlinx.coroutines.launch
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.util.saveVideoFileToGallery
import kotlin.math.ceil
import kotlin.math.floor

@OptIn(UnstableApi::class)
/**
 * Полноэкранный просмотрщик видео: [PlayerView] с панелью управления и системным PiP.
 */
@Composable
internal fun VideoViewerOverlay(filePath: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val activity = context as? ComponentActivity
    val scope = rememberCoroutineScope()
    Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
        // Keying on the path resets all remembered state below it (PiP flag, view holder, video
        // size), so a newly shown file never inherits the previous video's dimensions.
        key(filePath) {
            var inPip by remember { mutableStateOf(false) }
            // Set by the view factory and update and cleared on release, so every reader must
            // handle null.
            val playerViewHolder = remember { mutableStateOf<PlayerView?>(null) }
            // Stays zero until the player reports a size; while zero, enterPip falls back to the
            // view size or 16:9.
            var videoW by remember { mutableIntStateOf(0) }
            var videoH by remember { mutableIntStateOf(0) }
            // A new ExoPlayer is built for each path and released by the filePath effect below;
            // passing true to setAudioAttributes makes the player handle audio focus itself.
            val player = remember(filePath) {
                ExoPlayer.Builder(context).build().apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                            .build(),
                        true,
                    )
                    // Playback pauses when audio output becomes noisy, such as when headphones are
                    // unplugged.
                    setHandleAudioBecomingNoisy(true)
                }
            }
            // When this is false, a spacer takes the place of the PiP button.
            val pipSupported = activity != null &&
                activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

            DisposableEffect(player, activity) {
                // The callback gets the new PiP state; on entering PiP it forces playback and
                // hides the controller so the small window shows only video. The returned function
                // unregisters the callback when the effect is disposed.
                val remove = VideoPipBridge.addListener { pip ->
                    inPip = pip
                    if (pip) {
                        player.playWhenReady = true
                        player.play()
                        playerViewHolder.value?.hideController()
                    }
                }
                onDispose { remove() }
            }

            // Because the video size is part of the key, each size report disposes this effect and
            // registers a fresh listener.
            DisposableEffect(filePath, player, activity, videoW, videoH) {
                val listener = object : Player.Listener {
                    override fun onVideoSizeChanged(size: VideoSize) {
                        videoW = size.width
                        videoH = size.height
                        // Only while already in PiP, a new non-zero size pushes updated params so
                        // the window follows the video's aspect ratio; runCatching drops any
                        // exception from the call.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            activity?.isInPictureInPictureMode == true &&
                            size.width > 0 && size.height > 0
                        ) {
                            runCatching {
                                activity.setPictureInPictureParams(
                                    buildPipParams(size.width to size.height, playerViewHolder.value),
                                )
                            }
                        }
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        // The screen is kept on only while playing, so it may turn off while
                        // paused.
                        playerViewHolder.value?.keepScreenOn = isPlaying
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        // Errors are only logged; nothing is shown to the user.
                        Log.w("VideoViewer", "player error", error)
                    }
                }
                player.addListener(listener)
                onDispose { player.removeListener(listener) }
            }

            // The order matters: the media item is set before prepare, and playWhenReady makes
            // playback start once ready. On dispose the session is released before the player,
            // each inside its own runCatching, so a failure releasing the session does not skip
            // the player release.
            DisposableEffect(filePath) {
                val session = MediaSession.Builder(context, player).build()
                player.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(filePath))))
                player.repeatMode = Player.REPEAT_MODE_OFF
                player.prepare()
                player.playWhenReady = true
                onDispose {
                    runCatching { session.release() }
                    runCatching {
                        player.stop()
                        player.clearMediaItems()
                        player.release()
                    }
                }
            }

            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // RESIZE_MODE_FIT letterboxes the video, the controller hides after 2.5 s, and
                // keeping content on reset leaves the last frame visible. update rebinds the
                // player and the holder on each recomposition.
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        (LayoutInflater.from(ctx).inflate(R.layout.video_viewer_player, null, false) as PlayerView).apply {
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                            useController = true
                            controllerShowTimeoutMs = 2_500
                            setKeepContentOnPlayerReset(true)
                            playerViewHolder.value = this
                        }
                    },
                    onRelease = { playerViewHolder.value = null },
                    update = {
                        it.player = player
                        playerViewHolder.value = it
                    },
                )
                // The top bar is left out in PiP so that only video shows in the small window.
                if (!inPip) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .statusBarsPadding()
                            .padding(horizontal = 4.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Closes the full-screen overlay.
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.video_viewer_close_cd))
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(0.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            IconButton(
                                onClick = {
                                    scope.launch {
                                        // The file's own name is used as the gallery name, and the
                                        // boolean result picks the success or failure toast.
                                        val f = File(filePath)
                                        val name = f.name
                                        val ok = saveVideoFileToGallery(context, f, name)
                                        Toast.makeText(
                                            context,
                                            if (ok) {
                                                context.getString(R.string.attachment_save_video_ok)
                                            } else {
                                                context.getString(R.string.image_viewer_save_fail)
                                            },
                                            Toast.LENGTH_SHORT,
                                        ).show()
                                    }
                                },
                            ) {
                                Icon(
                                    Icons.Default.Download,
                                    contentDescription = stringResource(R.string.attachment_save_video_cd),
                                )
                            }
                            if (pipSupported) {
                                IconButton(
                                    onClick = {
                                        if (activity != null) {
                                            // Posting to the view defers enterPip to the view's
                                            // message queue, after pending layout, so its size and
                                            // visible rectangle are current; without a view,
                                            // enterPip runs at once and uses the video size or
                                            // 16:9.
                                            val pv = playerViewHolder.value
                                            if (pv != null) {
                                                pv.post { enterPip(pv, activity, player, videoW, videoH) }
                                            } else {
                                                enterPip(null, activity, player, videoW, videoH)
                                            }
                                        }
                                    },
                                ) {
                                    Icon(
                                        Icons.Default.PictureInPicture,
                                        contentDescription = stringResource(R.string.video_viewer_pip_cd),
                                    )
                                }
                            } else {
                                // An empty box padded 8 dp on each side stands in for the PiP
                                // button.
                                Box(Modifier.padding(8.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Chooses dimensions in order: the reported video size, then the view size, then 16:9. For
 * example, before any size report a 1080x1920 view gives 1080:1920. After entering PiP it resumes
 * playback; any failure, including from the system call, is only logged.
 */
@RequiresApi(Build.VERSION_CODES.O)
private fun enterPip(
    pv: PlayerView?,
    act: ComponentActivity,
    player: ExoPlayer,
    videoW: Int,
    videoH: Int,
) {
    runCatching {
        val dims = when {
            videoW > 0 && videoH > 0 -> videoW to videoH
            else -> {
                val pw = pv?.width ?: 0
                val ph = pv?.height ?: 0
                if (pw > 0 && ph > 0) pw to ph else 16 to 9
            }
        }
        act.enterPictureInPictureMode(buildPipParams(dims, pv))
        player.playWhenReady = true
        player.play()
    }.onFailure {
        Log.w("VideoViewer", "PiP", it)
    }
}

/**
 * Non-positive input yields 16:9. Within the range, the pixel size itself becomes the ratio, so
 * 1920x1080 gives 1920/1080.
 */
@RequiresApi(Build.VERSION_CODES.O)
private fun pipRational(width: Int, height: Int): Rational {
    if (width <= 0 || height <= 0) {
        return Rational(16, 9)
    }
    var w = width
    var h = height
    val ar = w.toDouble() / h.toDouble()
    // Соотношение сторон ограничивается диапазоном [1/2.39, 2.39]
    val minAr = 1.0 / 2.39
    val maxAr = 2.39
    val clamped = ar.coerceIn(minAr, maxAr)
    if (clamped != ar) {
        // When the ratio falls outside the range, the width is kept and the height is recomputed
        // from the clamped ratio, rounded toward the inside of the range. Example: 1000x200 is 5.0,
        // clamped to 2.39, so the height becomes ceil(1000 / 2.39) = 419.
        val hExact = w / clamped
        // Ceil for a too-wide ratio and floor for a too-tall one both push the result just inside
        // the bounds; a tall 200x1000 (0.2) gets its height floored from 200 × 2.39, about 478.
        // The height never drops below 1.
        h = (if (clamped == maxAr) ceil(hExact) else floor(hExact)).toInt().coerceAtLeast(1)
    }
    // Each side is then capped at 10,000 on its own.
    w = w.coerceIn(1, 10_000)
    h = h.coerceIn(1, 10_000)
    return Rational(w, h)
}

@RequiresApi(Build.VERSION_CODES.O)
private fun buildPipParams(dimensions: Pair<Int, Int>, playerView: PlayerView?): PictureInPictureParams {
    val (wFromMeta, hFromMeta) = dimensions
    val b = PictureInPictureParams.Builder()
        .setAspectRatio(pipRational(wFromMeta, hFromMeta))
    // Подсказка исходной области — видимый прямоугольник PlayerView.
    val r = Rect()
    if (playerView != null && playerView.width > 0 && playerView.height > 0) {
        if (playerView.getGlobalVisibleRect(r) && !r.isEmpty) {
            b.setSourceRectHint(r)
        }
    }
    return b.build()
}
