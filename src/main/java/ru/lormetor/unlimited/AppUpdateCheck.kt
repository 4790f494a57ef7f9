/*
 * Queries the update controller for an offer only on Play Store installs and stores a non-null
 * result in Compose state.
 */
package ru.lormetor.unlimited

import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.update.InAppUpdateController
import ru.lormetor.unlimited.util.InstallSource

/** In-app update через Play Store (только при установке из Play Store). */
internal suspend fun appUpdateCheck(
    activity: MainActivity,
    controller: InAppUpdateController,
    updateOffer: MutableState<InAppUpdateController.Offer?>,
) {
    if (!InstallSource.installedFromPlayStore(activity.packageManager, activity.packageName)) return
    // A null offer leaves the current state value unchanged.
    controller.queryOffer { offer ->
        if (offer != null) updateOffer.value = offer
    }
}
