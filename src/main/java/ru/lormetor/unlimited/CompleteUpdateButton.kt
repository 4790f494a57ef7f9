/*
 * Renders a text button that calls completeUpdate on the controller and then sets the shared
 * restart flag to false, so the restart prompt driven by that flag goes away.
 */
package ru.lormetor.unlimited

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.lormetor.unlimited.update.InAppUpdateController

internal class CompleteUpdateButton(
    private val appUpdate: InAppUpdateController,
    private val restartAfterDownload: MutableState<Boolean>,
) {
    @Composable
    fun invoke() {
        // The lambda is remembered with appUpdate as its only key, so it is rebuilt only when the
        // controller instance changes.
        val onCompleteUpdate =
                remember(appUpdate) {
                {
                    appUpdate.completeUpdate()
                    restartAfterDownload.value =
                        false
                }
            }
        TextButton(
            onClick = onCompleteUpdate,
            content = updateRestartPositiveLabel,
        )
    }
}
