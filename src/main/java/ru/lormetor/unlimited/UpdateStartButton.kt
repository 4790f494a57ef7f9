/*
 * Renders the confirm button for an update offer. A click clears the offer, then starts a flexible
 * or an immediate update through the controller and the activity result launcher. Only the
 * flexible path passes a callback, and that callback sets the shared restart flag to true.
 * CompleteUpdateButton and DismissRestartButton later set the flag back to false.
 */
package ru.lormetor.unlimited

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.lormetor.unlimited.update.InAppUpdateController

internal class UpdateStartButton(
    private val offer: InAppUpdateController.Offer,
    private val appUpdate: InAppUpdateController,
    private val updateFlowLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val updateOffer: MutableState<InAppUpdateController.Offer?>,
    private val restartAfterDownload: MutableState<Boolean>,
) {
    @Composable
    fun invoke() {
        // The keys are the offer, the controller and the launcher, so a new offer builds a new
        // lambda; the two state holders are not keys.
        val onStart =
                remember(offer, appUpdate, updateFlowLauncher) {
                {
                    // The offer is cleared before either start call, whichever branch runs.
                    updateOffer.value = null
                    when (offer) {
                        // A flexible update asks for a restart once the download has finished
                        is InAppUpdateController.Offer.Flexible ->
                            appUpdate.startFlexible(offer.info, updateFlowLauncher) {
                                restartAfterDownload.value = true
                            }
                        is InAppUpdateController.Offer.Immediate ->
                            appUpdate.startImmediate(offer.info, updateFlowLauncher)
                    }
                }
            }
        TextButton(
            onClick = onStart,
            content = updateDialogPositiveLabel,
        )
    }
}
