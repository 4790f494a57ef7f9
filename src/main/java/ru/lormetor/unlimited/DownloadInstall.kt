package ru.lormetor.unlimited

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.util.concurrent.Executor
import ru.lormetor.unlimited.update.RemoteUpdater

/**
 * Sideload install of [offer]: while installs from this app aren't allowed yet, opens the
 * unknown-sources settings and keeps the offer in [pendingRemoteOffer] for the return to the app;
 * otherwise downloads the APK with progress and hands it to the system installer.
 */
internal suspend fun downloadInstall(
    context: Context,
    remoteDownloading: MutableState<Boolean>,
    remoteDownloadPct: MutableState<Int?>,
    mainExecutor: Executor,
    activity: MainActivity,
    remoteOffer: MutableState<RemoteUpdater.Offer?>,
    pendingRemoteOffer: MutableState<RemoteUpdater.Offer?>,
    offer: RemoteUpdater.Offer,
) {
    if (RemoteUpdater.cannotInstallPackagesYet(context.packageManager)) {
        pendingRemoteOffer.value = offer
        remoteOffer.value = null
        activity.startActivity(RemoteUpdater.intentOpenInstallSourcesSettings(context.packageName))
        return
    }
    pendingRemoteOffer.value = null
    remoteDownloading.value = true
    remoteDownloadPct.value = null
    val apk = RemoteUpdater.downloadApk(context, offer.apkUrl) { pct ->
        mainExecutor.execute { remoteDownloadPct.value = pct }
    }
    remoteDownloading.value = false
    val file = apk.getOrElse {
        Toast.makeText(context, R.string.remote_update_download_failed, Toast.LENGTH_LONG).show()
        return
    }
    remoteOffer.value = null
    if (!RemoteUpdater.triggerInstall(activity, file)) {
        Toast.makeText(context, R.string.remote_update_install_failed, Toast.LENGTH_LONG).show()
    }
}
