/*
 * Runs a foreground service that keeps one MeshBleRelayHost alive for as long as the service
 * lives. onStartCommand posts an ongoing low-importance notification, enters the foreground and
 * only then starts a fresh host, while onDestroy stops it. The current host is also published
 * through the static relayHostRef, so other code can reach it without binding, and it is cleared
 * whenever the host stops. Callers go through start and stop in the companion rather than building
 * intents themselves.
 */
package ru.lormetor.unlimited.mesh

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import ru.lormetor.unlimited.MainActivity
import ru.lormetor.unlimited.MeshApp
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.mesh.ble.MeshBleRelayHost

/**
 * Foreground Service, держащий активным [MeshBleRelayHost].
 */
class MeshRelayService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every start command rebuilds the notification and replaces the host, so repeated starts do
     * not leave two hosts running.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createChannel()
        val pi = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_app_icon)
            .setContentTitle(getString(R.string.mesh_notify_title))
            .setContentText(getString(R.string.mesh_notify_text_active))
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
        // startForeground has to succeed before the BLE host starts. If it throws, the host is
        // torn down, this start id is stopped, and START_NOT_STICKY keeps the system from
        // recreating the service.
        return try {
            // From Android 14 the connected-device foreground type is passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            } else {
                startForeground(NOTIFY_ID, n)
            }
            startBleHost()
            START_STICKY
        } catch (e: Exception) {
            Log.e(TAG, "startForeground failed", e)
            stopBleHost()
            stopSelf(startId)
            START_NOT_STICKY
        }
    }

    override fun onDestroy() {
        stopBleHost()
        super.onDestroy()
    }

    private fun startBleHost() {
        // Stopping first discards any host left from an earlier start command.
        stopBleHost()
        // If the application is not a MeshApp, no host is created and both references stay null.
        val app = application as? MeshApp ?: return
        MeshBleRelayHost(app, app.repository).also { h ->
            h.start()
            bleHost = h
            relayHostRef = h
        }
    }

    private fun stopBleHost() {
        bleHost?.stop()
        bleHost = null
        relayHostRef = null
    }

    private var bleHost: MeshBleRelayHost? = null

    private fun createChannel() {
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.mesh_channel_name), NotificationManager.IMPORTANCE_LOW),
        )
    }

    companion object {
        private const val TAG = "MeshRelayService"
        private const val CHANNEL = "mesh_relay"
        private const val NOTIFY_ID = 7101

        /**
         * Volatile, so the latest host written here is visible to any thread that reads it; only
         * this class can assign it.
         */
        @Volatile
        var relayHostRef: MeshBleRelayHost? = null
            private set

        /**
         * Returns false and logs the cause when startForegroundService throws SecurityException or
         * IllegalStateException, instead of letting the exception reach the caller.
         */
        fun start(context: Context): Boolean {
            val intent = Intent(context, MeshRelayService::class.java)
            return try {
                context.startForegroundService(intent)
                true
            } catch (e: SecurityException) {
                Log.e(TAG, "startForegroundService denied", e)
                false
            } catch (e: IllegalStateException) {
                Log.e(TAG, "startForegroundService state", e)
                false
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MeshRelayService::class.java))
        }
    }
}
