/*
 * Lets a Compose DisposableEffect dispose the update controller when the effect leaves
 * composition.
 */
package ru.lormetor.unlimited

import androidx.compose.runtime.DisposableEffectResult
import ru.lormetor.unlimited.update.InAppUpdateController

class AppUpdateDisposable(private val appUpdate: InAppUpdateController) : DisposableEffectResult {
    override fun dispose() = appUpdate.dispose()
}
