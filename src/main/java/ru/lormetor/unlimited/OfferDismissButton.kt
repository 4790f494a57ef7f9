/*
 * Renders a text button that dismisses the update offer by setting the shared offer state to null,
 * the same reset UpdateStartButton performs before starting an update.
 */
package ru.lormetor.unlimited

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.update.InAppUpdateController

internal class OfferDismissButton(
    private val updateOffer: MutableState<InAppUpdateController.Offer?>
) {
    @Composable
    fun invoke() {
        TextButton(
            onClick = {
                updateOffer.value =
                    null
            },
            content = updateDialogNegativeLabel,
        )
    }
}
