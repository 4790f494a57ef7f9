/*
 * Connects the repository to a local TLS mosquitto broker before the diagnostics screen opens. It
 * then checks that the screen shows the connection and that the report copied to the clipboard
 * contains connected=true. The connection is closed at the end with a disconnect sent; the broker
 * itself is not stopped here.
 */
package ru.lormetor.unlimited.ui

import android.content.ClipboardManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.lormetor.unlimited.MeshApp
import ru.lormetor.unlimited.testing.AppDriver
import ru.lormetor.unlimited.testing.LocalServers

@RunWith(RobolectricTestRunner::class)
class DevDiagnosticsScreenTest {
    private val meshApp = RuntimeEnvironment.getApplication() as MeshApp
    private val repo = meshApp.repository

    @Test
    fun showsTheConnectedRelayAndCopiesTheReport() = runBlocking {
        repo.bootstrapIfNeeded()
        repo.publicCatalogOnboardingDone = true
        repo.mqttBrokerHost = "127.0.0.1"
        repo.mqttBrokerPort = LocalServers.startMqttBroker()
        repo.connectOnlineMessaging()
        val app = AppDriver(AppDriver.launchAt("dev_diagnostics"))
        app.waitFor("Подключено")
        app.click("Скопировать отчёт")
        val clip = meshApp.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("connected=true"))
        repo.disconnectOnlineMessaging(sendDisconnect = true)
    }
}
