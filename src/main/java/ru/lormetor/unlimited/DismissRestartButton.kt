/*
 * Renders a text button whose click only sets the shared restart flag to false, closing the
 * restart prompt without calling any update controller.
 */
package ru.lormetor.unlimited

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DismissRestartButton(private val restartAfterDownload: MutableState<Boolean>) {
    @Composable
    fun invoke() {
        TextButton(
            onClick = {
                restartAfterDownload.value =
                    false
            },
            content = updateRestartNegativeLabel,
        )
    }
}
