/*
 * Bootstraps the repository and stores any failure message for the UI, then always sets ready and
 * notifies the app, even after an error.
 */
package ru.lormetor.unlimited

import androidx.compose.runtime.MutableState

internal suspend fun runBootstrap(
    activity: MainActivity,
    bootstrapError: MutableState<String?>,
    ready: MutableState<Boolean>,
) {
    bootstrapError.value = null
    activity.runCatching { repo.bootstrapIfNeeded() }
        .onFailure { e -> bootstrapError.value = e.message ?: e.toString() }
    ready.value = true
    activity.meshApp.notifyBootstrapFinished()
}
