package ru.lormetor.unlimited.ui

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Passes picture-in-picture mode changes on to registered listeners.
 * [addListener] returns a function that unregisters the listener.
 */
object VideoPipBridge {
    /**
     * Copy-on-write lets a listener unregister itself during notification without a concurrent
     * modification error.
     */
    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    fun addListener(listener: (Boolean) -> Unit): () -> Unit {
        listeners.add(listener)
        return { listeners.remove(listener) }
    }

    fun notifyPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        listeners.forEach { listener ->
            runCatching { listener(isInPictureInPictureMode) }
        }
    }
}
