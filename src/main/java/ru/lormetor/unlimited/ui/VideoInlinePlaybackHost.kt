package ru.lormetor.unlimited.ui

import androidx.compose.runtime.mutableStateOf

/** Путь к видео для встроенного воспроизведения; null — плеер закрыт. */
object VideoInlinePlaybackHost {
    /**
     * Observed by Compose; null means the inline player is closed.
     */
    val pathState = mutableStateOf<String?>(null)

    fun open(filePath: String) {
        pathState.value = filePath
    }

    fun close() {
        pathState.value = null
    }
}
