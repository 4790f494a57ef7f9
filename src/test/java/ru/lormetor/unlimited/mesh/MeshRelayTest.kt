/*
 * Tests the BLE mesh relay through Robolectric's Bluetooth shadows. Without permissions, the relay
 * service stays off and the missing permissions are logged. With permissions, the service starts,
 * and framed packages written to its GATT server's RX characteristic are imported, while aborted
 * ones are dropped and leave no temp file. Finally, the relay sends a package to its own server
 * over a simulated client link. That link forces the default MTU and a busy stack between writes.
 * StatusKeepingGattServer records every status the server answers, so the tests can check how a
 * frame was received.
 */
package ru.lormetor.unlimited.mesh

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ru.lormetor.unlimited.MeshApp
import ru.lormetor.unlimited.crypto.MessageCipher
import ru.lormetor.unlimited.mesh.ble.MeshBleFraming
import ru.lormetor.unlimited.mesh.ble.MeshBleRelayHost
import ru.lormetor.unlimited.testing.AppDriver

/** Robolectric's GATT server, keeping the status of each response it sends. */
@Implements(BluetoothGattServer::class)
class StatusKeepingGattServer : ShadowBluetoothGattServer() {
    /**
     * Records the status before delegating, so a test can read how the last frame was answered.
     */
    @Implementation
    override fun sendResponse(device: BluetoothDevice, requestId: Int, status: Int, offset: Int, value: ByteArray?): Boolean {
        statuses += status
        return super.sendResponse(device, requestId, status, offset, value)
    }

    companion object {
        /**
         * The list lives in the companion object, so it is shared across tests and only grows; the
         * checks read only its last element.
         */
        val statuses = mutableListOf<Int>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StatusKeepingGattServer::class])
class MeshRelayTest {
    private val app = RuntimeEnvironment.getApplication() as MeshApp
    private val repo = app.repository

    /**
     * Runs before AppDriver launches the app, so start-up sees the relay switched on.
     */
    @Before
    fun relayLeftOn() {
        repo.bleRelayEnabled = true
        repo.publicCatalogOnboardingDone = true
    }

    @Test
    fun withoutPermissionsTheRelayStaysOffAndTheMissingOnesAreReported() {
        val ui = AppDriver()
        // Without any permission granted, start-up only logs; the log is awaited before checking
        // that no service started.
        ui.waitUntil("start-up") { ShadowLog.getLogsForTag("BleMeshInitializer").isNotEmpty() }
        assertNull(shadowOf(app).nextStartedService)
        // single() also checks that start-up logged exactly once.
        val report = ShadowLog.getLogsForTag("BleMeshInitializer").single().msg
        for (p in listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)) {
            assertTrue(report, report.contains(p))
        }
    }

    @Test
    fun theRelayImportsFramedPackagesButNotAbortedOnesAndSendsOneWithinTheDefaultMtu() {
        // Grants every runtime permission the relay asks for and turns the adapter on, so start-up
        // goes on to start the service.
        shadowOf(app).grantPermissions(*MeshPermissions.runtimePermissions().toTypedArray())
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        val ui = AppDriver()
        ui.waitUntil("relay service started") { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        // The started intent is replayed through a real service lifecycle, and the service must
        // post a foreground notification.
        val service = Robolectric.buildService(MeshRelayService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val host = MeshRelayService.relayHostRef!!
        // The server is read by reflection from the private field of the host that the service
        // published.
        val server = MeshBleRelayHost::class.java.getDeclaredField("gattServer").apply { isAccessible = true }.get(host) as BluetoothGattServer
        val rx = server.getService(MeshBleRelayHost.SVC_UUID)!!.getCharacteristic(MeshBleRelayHost.RX_UUID)!!
        assertTrue(rx.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0)
        val device = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("11:22:33:44:55:66")
        // Delivers a frame as a remote write that needs a response, at offset 0 and not prepared.
        fun write(frame: ByteArray) { shadowOf(server).notifyOnCharacteristicWriteRequest(device, 1, rx, false, true, 0, frame) }
        fun send(payload: ByteArray, abort: Boolean) {
            write(MeshBleFraming.encodeStart(payload.size))
            // Full sends use 200-byte chunks, capped again at 512 and at the remaining length; for
            // example, a 500-byte package goes out as 200, 200 and 100 bytes.
            val step = if (abort) payload.size / 2 else 200
            for (off in payload.indices step step) {
                write(MeshBleFraming.encodeData(off, payload, off, minOf(step, payload.size - off, 512)))
                // An aborting send writes the start frame, one chunk of half the payload, and then
                // the abort frame.
                if (abort) return write(MeshBleFraming.encodeAbort())
            }
        }

        runBlocking { repo.bootstrapIfNeeded() }
        val peer = MessageCipher.newIdentityKeyPair().second
        // Each message carries 300 bytes of filler ciphertext; the checks look only at stored ids,
        // counts and the toast.
        fun pkg(vararg ids: String) = JSONObject().put("v", 1).put("from", peer).put("to", repo.identity.publicKeyHex)
            .put("messages", JSONArray(ids.map { id -> JSONObject().put("id", id).put("ts", 5L).put("nonce", "AAAAAAAAAAAAAAAA").put("ct", Base64.encodeToString(ByteArray(300) { 1 }, Base64.NO_WRAP)) }))
            .toString().toByteArray()
        send(pkg("b0"), abort = true)
        ui.idle(500)
        // The aborted package stores nothing and leaves no temp file behind.
        assertFalse(runBlocking { repo.db.messages().existsById("b0") })
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("ble_mesh_") })
        // A frame the transfer can't take is answered with a failure.
        write(MeshBleFraming.encodeData(0, ByteArray(4), 0, 4))
        assertEquals(BluetoothGatt.GATT_FAILURE, StatusKeepingGattServer.statuses.last())

        // Two ids make the import toast report 2.
        send(pkg("b1", "b2"), abort = false)
        ui.waitUntil("import toast") { ShadowToast.getTextOfLatestToast() == "Получено по Bluetooth сообщений: 2" }
        assertTrue(runBlocking { repo.db.messages().existsById("b1") && repo.db.messages().existsById("b2") })
        // The comparison is made against an empty list, so a failure names the leftover files.
        assertEquals(emptyList<String>(), app.cacheDir.listFiles()!!.filter { it.name.startsWith("ble_mesh_") }.map { it.name })

        // Sent to a peer, here this relay's own server, whose MTU request failed: each frame fits the
        // 23-byte default, and waits for the last one's callback, as the stack refuses a write meanwhile.
        val target = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("22:33:44:55:66:77")
        // Runs on the IO dispatcher, so this thread stays free to idle the looper while the send
        // waits on callbacks.
        val sent = CoroutineScope(Dispatchers.IO).async { host.sendPostalPackage(target, pkg("s1")) {} }
        ui.waitUntil("connecting") { shadowOf(target).bluetoothGatts.isNotEmpty() }
        val gatt = shadowOf(target).bluetoothGatts.single()
        // The relay's own callback is kept so that the wrapper below can forward events to it.
        val client = shadowOf(gatt).gattCallback
        // Offers a copy of the RX characteristic with the same uuid, properties and permissions,
        // so that service discovery finds something to write to.
        shadowOf(gatt).addDiscoverableService(
            BluetoothGattService(MeshBleRelayHost.SVC_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                .apply { addCharacteristic(BluetoothGattCharacteristic(rx.uuid, rx.properties, rx.permissions)) },
        )
        val sizes = mutableListOf<Int>()
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = client.onServicesDiscovered(g, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                sizes += c.value.size
                write(c.value)
                // The status the server gave this frame is forwarded, so a frame the server
                // refused would reach the sender as a failure.
                val answer = StatusKeepingGattServer.statuses.last()
                shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
                Thread {
                    Thread.sleep(60)
                    shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
                    client.onCharacteristicWrite(g, c, answer)
                }.start()
            }
        })
        // A failed MTU exchange leaves the sender with the 23-byte default, which is what starts
        // the send.
        client.onMtuChanged(gatt, 23, BluetoothGatt.GATT_FAILURE)
        ui.waitUntil("sent") { sent.isCompleted }
        assertTrue(runBlocking { sent.await() })
        // 20 is the 23-byte default MTU less the 3-byte ATT header.
        assertEquals(20, sizes.max())
        // The package loops back into this relay's own server, so its import toast reports 1.
        ui.waitUntil("import toast") { ShadowToast.getTextOfLatestToast() == "Получено по Bluetooth сообщений: 1" }
    }
}
