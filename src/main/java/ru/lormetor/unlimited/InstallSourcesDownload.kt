package ru.lormetor.unlimited

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.Executor
import ru.lormetor.unlimited.update.RemoteUpdater

/**
 * Downloads and installs the remote update [offer], updating the download
 * progress and offer state holders along the way.
 */
internal suspend fun MainActivity.installSourcesDownload(
    offer: RemoteUpdater.Offer,
    context: Context,
    remoteDownloading: MutableState<Boolean>,
    remoteDownloadPct: MutableState<Int?>,
    mainExecutor: Executor,
    remoteOffer: MutableState<RemoteUpdater.Offer?>,
    pendingRemoteOffer: MutableState<RemoteUpdater.Offer?>,
) = downloadInstall(context, remoteDownloading, remoteDownloadPct, mainExecutor,
    this, remoteOffer, pendingRemoteOffer, offer)
