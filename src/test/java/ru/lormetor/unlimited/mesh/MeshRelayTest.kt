package ru.lormetor.unlimited.mesh

import android.Manifest
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ru.lormetor.unlimited.MeshApp
import ru.lormetor.unlimited.crypto.MessageCipher
import ru.lormetor.unlimited.mesh.ble.MeshBleFraming
import ru.lormetor.unlimited.mesh.ble.MeshBleRelayHost
import ru.lormetor.unlimited.testing.AppDriver

@RunWith(RobolectricTestRunner::class)
class MeshRelayTest {
    private val app = RuntimeEnvironment.getApplication() as MeshApp
    private val repo = app.repository

    @Before
    fun relayLeftOn() {
        repo.bleRelayEnabled = true
        repo.publicCatalogOnboardingDone = true
    }

    @Test
    fun withoutPermissionsTheRelayStaysOffAndTheMissingOnesAreReported() {
        val ui = AppDriver()
        ui.waitUntil("start-up") { ShadowLog.getLogsForTag("BleMeshInitializer").isNotEmpty() }
        assertNull(shadowOf(app).nextStartedService)
        val report = ShadowLog.getLogsForTag("BleMeshInitializer").single().msg
        for (p in listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)) {
            assertTrue(report, report.contains(p))
        }
    }

    @Test
    fun theRelayServesItsCharacteristicAndImportsFramedPackagesButNotAbortedOnes() {
        shadowOf(app).grantPermissions(*MeshPermissions.runtimePermissions().toTypedArray())
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        val ui = AppDriver()
        ui.waitUntil("relay service started") { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(MeshRelayService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val host = MeshRelayService.relayHostRef!!
        val server = MeshBleRelayHost::class.java.getDeclaredField("gattServer").apply { isAccessible = true }.get(host) as BluetoothGattServer
        val rx = server.getService(MeshBleRelayHost.SVC_UUID)!!.getCharacteristic(MeshBleRelayHost.RX_UUID)!!
        assertTrue(rx.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0)
        val device = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("11:22:33:44:55:66")
        fun write(frame: ByteArray) { shadowOf(server).notifyOnCharacteristicWriteRequest(device, 1, rx, false, true, 0, frame) }
        fun send(payload: ByteArray, abort: Boolean) {
            write(MeshBleFraming.encodeStart(payload.size))
            val step = if (abort) payload.size / 2 else 200
            for (off in payload.indices step step) {
                write(MeshBleFraming.encodeData(off, payload, off, minOf(step, payload.size - off, 512)))
                if (abort) return write(MeshBleFraming.encodeAbort())
            }
        }

        runBlocking { repo.bootstrapIfNeeded() }
        val peer = MessageCipher.newIdentityKeyPair().second
        fun pkg(vararg ids: String) = JSONObject().put("v", 1).put("from", peer).put("to", repo.identity.publicKeyHex)
            .put("messages", JSONArray(ids.map { id -> JSONObject().put("id", id).put("ts", 5L).put("nonce", "AAAAAAAAAAAAAAAA").put("ct", Base64.encodeToString(ByteArray(300) { 1 }, Base64.NO_WRAP)) }))
            .toString().toByteArray()
        send(pkg("b0"), abort = true)
        ui.idle(500)
        assertFalse(runBlocking { repo.db.messages().existsById("b0") })
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("ble_mesh_") })

        send(pkg("b1", "b2"), abort = false)
        ui.waitUntil("import toast") { ShadowToast.getTextOfLatestToast() == "Получено по Bluetooth сообщений: 2" }
        assertTrue(runBlocking { repo.db.messages().existsById("b1") && repo.db.messages().existsById("b2") })
        assertEquals(emptyList<String>(), app.cacheDir.listFiles()!!.filter { it.name.startsWith("ble_mesh_") }.map { it.name })
    }
}
