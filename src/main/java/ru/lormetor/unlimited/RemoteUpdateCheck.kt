/*
 * Fetches an update offer from a remote manifest after error-free bootstrap, skipping Play Store
 * installs and throttled checks, and stores any non-null offer in state.
 */
package ru.lormetor.unlimited

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.update.RemoteUpdater
import ru.lormetor.unlimited.util.InstallSource

/** Удалённый манифест обновлений (sideload, без Play). */
internal suspend fun remoteUpdateCheck(
    activity: MainActivity,
    context: Context,
    ready: MutableState<Boolean>,
    bootstrapError: MutableState<String?>,
    remoteOffer: MutableState<RemoteUpdater.Offer?>,
) {
    if (!(ready.value && bootstrapError.value == null)) return
    if (InstallSource.installedFromPlayStore(activity.packageManager, activity.packageName)) return
    val manifestUrlFromHub = activity.repo.remoteUpdateManifestUrlFromHub
    val manifestUrlToUse =
        if (manifestUrlFromHub.isNotBlank()) {
            manifestUrlFromHub
        } else {
            context.getString(R.string.remote_update_manifest_url).trim()
        }
    if (manifestUrlToUse.isEmpty()) return
    if (RemoteUpdater.shouldSkipCheckDueToThrottle(context)) return
    val offer = RemoteUpdater.fetchOffer(context, manifestUrlToUse)
    // The timestamp is marked even when fetchOffer returns null, so failed checks also count
    // toward the throttle.
    RemoteUpdater.markCheckedNow(context)
    if (offer != null) {
        remoteOffer.value = offer
    }
}
