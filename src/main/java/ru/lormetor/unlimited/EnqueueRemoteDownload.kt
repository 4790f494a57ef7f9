/*
 * Thin suspend wrapper handing a remote update offer and its download, progress and offer state
 * holders to downloadInstall.
 */
package ru.lormetor.unlimited

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.Executor
import ru.lormetor.unlimited.update.RemoteUpdater

internal suspend fun enqueueRemoteDownload(
    offer: RemoteUpdater.Offer,
    context: Context,
    remoteDownloading: MutableState<Boolean>,
    remoteDownloadPct: MutableState<Int?>,
    mainExecutor: Executor,
    activity: MainActivity,
    remoteOffer: MutableState<RemoteUpdater.Offer?>,
    pendingRemoteOffer: MutableState<RemoteUpdater.Offer?>,
) {
    // The offer moves from the first parameter here to the last argument; the others keep their
    // order.
    downloadInstall(
        context,
        remoteDownloading,
        remoteDownloadPct,
        mainExecutor,
        activity,
        remoteOffer,
        pendingRemoteOffer,
        offer,
    )
}
