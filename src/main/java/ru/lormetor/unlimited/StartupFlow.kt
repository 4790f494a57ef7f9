/*
 * Runs startup work once bootstrap is ready. On the IO dispatcher it initializes first, then runs
 * maintenance steps that each log and swallow their own failure, starting the BLE relay between
 * them. Back on the caller's dispatcher it starts the messaging foreground service when online
 * messaging is on, and asks for notification permission.
 */
package ru.lormetor.unlimited

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lormetor.unlimited.sync.MessagingForegroundService

suspend fun startupFlow(
        activity: MainActivity,
        notifPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
        ready: MutableState<Boolean>,
        bootstrapError: MutableState<String?>,
    ) {
        // Same guard as the postal import flow: this is skipped until bootstrap is ready with no
        // error.
        if (!ready.value || bootstrapError.value != null) return

        withContext(Dispatchers.IO) {
            // This call is not wrapped in runCatching, so an exception here ends the whole
            // function, skipping the service start and the permission request.
            bootstrapInit(activity)
            runCatching { activity.repo.maintenancePruneIncomingAttachmentFiles() }
                .onFailure { AppLog.e(AppTags.ATTACH_OUT, "incoming prune failed: ${it.message}") }
            runCatching { activity.repo.reconcileBleReloadByMessageId() }
                .onFailure { AppLog.e(AppTags.TRANSPORT, "BLE reload reconcile failed: ${it.message}") }
            // Run only after bootstrapInit has returned.
            BleMeshInitializer.startRelayIfLeftOn(activity, "Startup.OnCreate")
            runCatching { activity.repo.maintenanceApplyRetention() }
                .onFailure { AppLog.e(AppTags.TRANSPORT, "retention maintenance failed: ${it.message}") }
            runCatching { activity.repo.maintenanceKeepMediaMetaSync() }
                .onFailure { AppLog.e(AppTags.TRANSPORT, "media meta sync failed: ${it.message}") }
            runCatching { activity.repo.maintenanceReconcileGroupDmInvites() }
                .onFailure { AppLog.e(AppTags.TRANSPORT, "group DM invites reconcile failed: ${it.message}") }
        }
        if (activity.repo.isOnlineMessagingEnabled()) {
            MessagingForegroundService.start(activity)
        }
        // Notification permission is a runtime permission only from Android 13 (TIRAMISU); the
        // launcher is called only while it is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (
                ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
