/*
 * Wraps Play's AppUpdateManager to check for an app update and run its install flow. queryOffer
 * fetches AppUpdateInfo and turns it into a Flexible or Immediate Offer, or null. The caller then
 * passes that offer's info and its own result launcher to startFlexible or startImmediate. At most
 * one install-state listener is held at a time; each start call and dispose unregister the
 * previous one. After onDownloaded fires, the caller invokes completeUpdate to install the
 * downloaded update.
 */
package ru.lormetor.unlimited.update

import android.app.Activity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Обёртка над [AppUpdateManager] для FLEXIBLE / IMMEDIATE in-app flow.
 */
class InAppUpdateController(private val activity: Activity) {

    private val manager: AppUpdateManager = AppUpdateManagerFactory.create(activity)

    /**
     * Listener registered by startFlexible, kept so it can be unregistered later; otherwise an old
     * onDownloaded callback could keep firing.
     */
    private var installListener: InstallStateUpdatedListener? = null

    /**
     * Запрашивает [AppUpdateInfo] у Play. Колбэк вызывается ровно один раз:
     * либо с [Offer], либо с null (нет обновления / ошибка запроса).
     * FLEXIBLE / IMMEDIATE выбираются автоматически:
     *  - Если доступен FLEXIBLE — он приоритетнее.
     *  - Иначе IMMEDIATE.
     *  - Если ни один не allowed — null.
     */
    fun queryOffer(callback: (Offer?) -> Unit) {
        val task = manager.appUpdateInfo
        // The success and failure listeners each end in the callback; failure always reports null.
        task.addOnSuccessListener { info -> callback(toOffer(info)) }
        task.addOnFailureListener { callback(null) }
    }

    /**
     * Запустить FLEXIBLE flow: показать Play-диалог, скачивание в фоне.
     * [onDownloaded] вызывается когда APK скачан и готов к completeUpdate.
     */
    fun startFlexible(
        info: AppUpdateInfo,
        launcher: ActivityResultLauncher<IntentSenderRequest>,
        onDownloaded: () -> Unit,
    ) {
        // Removes any earlier listener so repeated starts do not stack listeners that would each
        // call onDownloaded.
        clearInstallListener()
        val listener = InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                onDownloaded()
            }
        }
        installListener = listener
        manager.registerListener(listener)
        val options = AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
        manager.startUpdateFlowForResult(info, launcher, options)
    }

    fun startImmediate(info: AppUpdateInfo, launcher: ActivityResultLauncher<IntentSenderRequest>) {
        // The immediate flow registers no listener; clearing still stops a previous flexible
        // listener from firing.
        clearInstallListener()
        val options = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
        manager.startUpdateFlowForResult(info, launcher, options)
    }

    fun completeUpdate() {
        // Any exception thrown by completeUpdate is swallowed and the method returns normally.
        runCatching { manager.completeUpdate() }
    }

    fun dispose() {
        clearInstallListener()
    }

    private fun toOffer(info: AppUpdateInfo): Offer? {
        // Any other availability, for example UPDATE_NOT_AVAILABLE, yields null before update
        // types are checked.
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) return null
        return when {
            // When both types are allowed, the flexible offer wins.
            info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> Offer.Flexible(info)
            info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) -> Offer.Immediate(info)
            else -> null
        }
    }

    private fun clearInstallListener() {
        installListener?.let { manager.unregisterListener(it) }
        installListener = null
    }

    /**
     * Each variant carries the AppUpdateInfo that the matching start method needs.
     */
    sealed class Offer {
        data class Flexible(val info: AppUpdateInfo) : Offer()
        data class Immediate(val info: AppUpdateInfo) : Offer()
    }
}
