/*
 * Runs online messaging as a started foreground service around the repository held by MeshApp.
 * onCreate registers a listener that turns each inbound cipher message into a notification.
 * onStartCommand checks the repository's online flag, promotes the service to foreground with the
 * ongoing notification, and then connects on an IO coroutine. onDestroy reverses this by removing
 * the notification, cancelling the scope, clearing the listener and disconnecting on its own
 * thread under a timeout.
 */
package ru.lormetor.unlimited.sync

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import ru.lormetor.unlimited.MeshApp
import ru.lormetor.unlimited.notify.MessageNotifier

/**
 * Фоновый канал сообщений (foreground service).
 *
 *  • Поднимает online-клиент сразу после старта сервиса.
 *  • Держит соединение, пока сервис запущен.
 *  • Показывает постоянное уведомление и уведомления о входящих сообщениях.
 *  • При остановке сервиса отключает online-канал.
 */
class MessagingForegroundService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and connect work is moved to
     * IO explicitly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        MessageNotifier.ensureChannels(this)
        val repo = (application as MeshApp).repository
        // This service's listener is set in onCreate and cleared in onDestroy.
        repo.onInboundCipherMessageListener =
            { peerHex, messageId ->
                MessageNotifier.notifyIncomingMessage(
                    applicationContext,
                    repo,
                    peerHex,
                    messageId,
                )
            }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = (application as MeshApp)
        val repo = app.repository

        // When messaging is disabled, the service stops and START_NOT_STICKY tells the system not
        // to recreate it.
        if (!repo.isOnlineMessagingEnabled()) {
            stopSelfSafe()
            return START_NOT_STICKY
        }

        MessageNotifier.ensureChannels(this)
        val initialNotification = MessageNotifier.ongoingSyncNotification(this)
        try {
            // From API 29 the three-argument form declares the data-sync type, and earlier
            // versions take only the id and notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    ONGOING_NOTIF_ID,
                    initialNotification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                )
            } else {
                startForeground(ONGOING_NOTIF_ID, initialNotification)
            }
        } catch (e: Exception) {
            Log.e(TAG, "startForeground failed", e)
            // Не валим процесс, если канал недоступен/прав нет — просто выйдем.
            stopSelfSafe()
            return START_NOT_STICKY
        }

        // Each start command launches a new connect attempt, and a failure is only logged while
        // the service stays in the foreground.
        scope.launch(Dispatchers.IO) {
            runCatching { repo.connectOnlineMessaging() }
                .onFailure { Log.w(TAG, "connect", it) }
        }

        // START_STICKY asks the system to recreate the service after it is killed, and the null
        // intent it then receives is not read here.
        return START_STICKY
    }

    override fun onDestroy() {
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
            .onFailure { Log.w(TAG, "stopForeground", it) }
        // Cancelling the scope drops any pending connect coroutine before the disconnect begins.
        scope.cancel()
        // A non-MeshApp application yields null, and then both the listener reset and the
        // disconnect are skipped.
        val repo = runCatching { (application as? MeshApp)?.repository }.getOrNull()
        repo?.onInboundCipherMessageListener = null
        // Отключение online-канала — в отдельном потоке с таймаутом,
        // чтобы не блокировать главный поток.
        Thread({
            // runBlocking is used only on this new thread, and after 12 seconds withTimeoutOrNull
            // gives up without an error, while runCatching swallows any failure.
            runBlocking {
                withTimeoutOrNull(MQTT_DOWN_TIMEOUT_MS) {
                    runCatching { repo?.disconnectOnlineMessaging(sendDisconnect = false) }
                }
            }
        }, "mesh-mqtt-down").start()
        super.onDestroy()
    }

    private fun stopSelfSafe() {
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    companion object {
        private const val TAG = "MessagingFgService"
        /**
         * The same id on every start means a repeated startForeground reuses the one ongoing
         * notification.
         */
        private const val ONGOING_NOTIF_ID = 7102

        /** Таймаут отключения MQTT при остановке сервиса. */
        private const val MQTT_DOWN_TIMEOUT_MS = 12_000L

        /** Запустить сервис. */
        fun start(context: Context) {
            val intent = Intent(context, MessagingForegroundService::class.java)
            // ContextCompat calls startForegroundService on API 26 and later, and startService
            // before that.
            ContextCompat.startForegroundService(context, intent)
        }

        /** Остановить сервис. */
        fun stop(context: Context) {
            // Stopping the service runs onDestroy, which disconnects the online channel.
            context.stopService(Intent(context, MessagingForegroundService::class.java))
        }
    }
}
