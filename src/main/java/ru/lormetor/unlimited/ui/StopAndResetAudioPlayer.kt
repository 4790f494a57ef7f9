package ru.lormetor.unlimited.ui

import android.media.MediaPlayer

/**
 * Stops the [MediaPlayer] if it is playing and resets it. Any failure is returned in the
 * [Result] instead of being thrown.
 */
internal fun stopAndResetAudioPlayer(player: MediaPlayer): Result<Unit> = runCatching {
    // stop is only called while playing, because calling it in other states can throw; reset still
    // runs either way.
    if (player.isPlaying) {
        player.stop()
    }
    player.reset()
}
