/*
 * Runs both sides of a BLE transfer of postal packages: a GATT server that takes framed writes
 * from peers, and a client that connects to a peer and writes a payload as frames. start() opens
 * the server, advertises the service UUID and scans for that UUID. Scan hits are published through
 * peers. Incoming writes are fed to one MeshBleFraming.Receiver per remote address, and a
 * completed file is imported through MessengerRepository on the IO dispatcher. sendPostalPackage
 * connects, negotiates the MTU, discovers the service and then writes one frame at a time, waiting
 * for each write's callback. stop() tears down all of this and clears the shared receiver and peer
 * state.
 */
package ru.lormetor.unlimited.mesh.ble

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import android.widget.Toast
import java.io.File
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.data.PostalImportOutcome

/**
 * BLE relay host: GATT server receiving framed postal packages, plus advertising and scanning for peers.
 */
@SuppressLint("MissingPermission")
class MeshBleRelayHost(
    private val app: Application,
    private val repo: MessengerRepository,
    ) {

    private val bluetooth = app.getSystemService(BluetoothManager::class.java)
    private val adapter = bluetooth.adapter

    /**
     * SupervisorJob keeps one failed import or send coroutine from cancelling the others that run
     * in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Toasts from GATT callbacks and import coroutines are posted to this main-looper handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var gattServer: BluetoothGattServer? = null
    private var scanner: BluetoothLeScanner? = null
    private var advertiser: BluetoothLeAdvertiser? = null

    /**
     * Holds one receiver per remote device address. It is created on the first write and removed
     * on completion, abort, error, disconnect or stop, so the next write from that address starts
     * a new receiver.
     */
    private val receivers = ConcurrentHashMap<String, MeshBleFraming.Receiver>()

    /**
     * Keyed by device address, so repeat hits replace the stored result without moving it: the
     * peer list keeps first-seen order.
     */
    private val orderedScan = LinkedHashMap<String, ScanResult>()

    private val _peers = MutableStateFlow<List<ScanResult>>(emptyList())

    /** Latest BLE scan hits advertising [SVC_UUID]. */
    val peers: StateFlow<List<ScanResult>> = _peers.asStateFlow()

    /**
     * These flags make repeated start() calls skip scanning or advertising that is already
     * running; stop() clears them.
     */
    private var scanning = false
    private var advertising = false

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            // A sender that drops mid-transfer leaves no receiver or partial file behind.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) receivers.remove(device.address)?.reset()
        }

        // Each write carries one whole frame, and its result decides whether the per-device
        // receiver is kept, discarded or handed on for import.
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            val id = characteristic.uuid
            // Writes to any other characteristic return here without a response.
            if (id != RX_UUID) return
            // Long (prepared) writes are refused, so a sender must fit each frame in one write,
            // which sendFramesWithDelays does by sizing frames from the MTU.
            if (preparedWrite) {
                if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, offset, null)
                return
            }
            // Only offset 0 is accepted because each write is a complete frame, not part of a
            // characteristic value.
            if (offset != 0) {
                if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null)
                return
            }
            val devId = device.address
            // The hash of the address plus nanoTime gives each new receiver its own cache file,
            // even for a device that reconnects.
            val rcv = receivers.getOrPut(devId) {
                MeshBleFraming.Receiver(
                    File(app.cacheDir, "ble_mesh_${devId.hashCode()}_${System.nanoTime()}.bin"),
                )
            }
            val r = rcv.feed(value)
            when (r) {
                is MeshBleFraming.FeedResult.NeedMore -> Unit
                is MeshBleFraming.FeedResult.Aborted -> {
                    // After an abort the receiver is reset and removed, so a later start frame
                    // from the same device begins with a fresh file.
                    rcv.reset()
                    receivers.remove(devId)
                }
                is MeshBleFraming.FeedResult.Error -> {
                    rcv.reset()
                    receivers.remove(devId)
                    mainHandler.post { Toast.makeText(app, r.message, Toast.LENGTH_SHORT).show() }
                }
                is MeshBleFraming.FeedResult.Complete -> {
                    // The receiver is removed without reset, because its finished file is handed
                    // to the import below and deleted after it.
                    receivers.remove(devId)
                    val f = r.file
                    scope.launch(Dispatchers.IO) {
                        // The first callback passed is a no-op and the second always returns
                        // false.
                        val outcome = repo.importPostalFromBleTempFile(f, { _ -> }, { false })
                        mainHandler.post {
                            val msg = when (outcome) {
                                is PostalImportOutcome.Success ->
                                    app.getString(R.string.mesh_ble_toast_imported, outcome.count)
                                is PostalImportOutcome.Empty ->
                                    app.getString(R.string.mesh_ble_toast_empty)
                                is PostalImportOutcome.Error -> outcome.message
                                is PostalImportOutcome.Cancelled ->
                                    app.getString(R.string.mesh_ble_toast_cancelled)
                            }
                            Toast.makeText(app, msg, Toast.LENGTH_LONG).show()
                        }
                        // The temp file is deleted whatever the outcome, and a failed delete is
                        // ignored.
                        runCatching { f.delete() }
                    }
                }
            }
            // The response is sent after the frame is fed, on every path. An Error answers failure,
            // so the sender stops sending to a dropped transfer; an abort it asked for succeeds.
            val status = if (r is MeshBleFraming.FeedResult.Error) BluetoothGatt.GATT_FAILURE else BluetoothGatt.GATT_SUCCESS
            if (responseNeeded) gattServer?.sendResponse(device, requestId, status, offset, null)
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val dev = result.device ?: return
            orderedScan[dev.address] = result
            // Every hit republishes a new list snapshot, so collectors never see the map itself.
            _peers.value = orderedScan.values.toList()
        }
    }

    /**
     * A failed advertising start is only logged; nothing here retries it.
     */
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            Log.w(TAG, "advertise onStartFailure $errorCode")
        }
    }

    /**
     * Returns without doing anything when the device has no adapter or Bluetooth is off. Otherwise
     * each part is started only if it is not already running, so calling this twice does not open
     * a second server.
     */
    fun start() {
        if (adapter == null) return
        if (!adapter.isEnabled) return

        if (gattServer == null) {
            val svc = BluetoothGattService(SVC_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            // The characteristic allows writes with and without response; the server still answers
            // whenever responseNeeded is set.
            val chr = BluetoothGattCharacteristic(
                RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            )
            svc.addCharacteristic(chr)
            // The server is only built here; stop() closes it and sets it to null, so the next
            // start() builds it again.
            gattServer = bluetooth.openGattServer(app, serverCallback)
            gattServer?.addService(svc)
        }

        if (!advertising) {
            advertiser = adapter.bluetoothLeAdvertiser
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(true)
                .build()
            // The device name is left out, so the only identifying field is the service UUID that
            // the scan filter below matches on.
            val data = AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(ParcelUuid(SVC_UUID))
                .build()
            advertiser?.startAdvertising(settings, data, advertiseCallback)
            advertising = true
        }

        if (!scanning) {
            scanner = adapter.bluetoothLeScanner
            // Filtering on SVC_UUID means peers only ever holds devices that advertise this relay
            // service.
            val filter = ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(SVC_UUID))
                .build()
            val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build()
            scanner?.startScan(listOf(filter), scanSettings, scanCallback)
            scanning = true
        }
    }

    /**
     * Each stop call is wrapped on its own, so an exception from the scanner or advertiser does
     * not skip closing the server or clearing state.
     */
    fun stop() {
        runCatching {
            if (scanning) {
                scanner?.stopScan(scanCallback)
                scanning = false
            }
        }
        runCatching {
            if (advertising) {
                advertiser?.stopAdvertising(advertiseCallback)
                advertising = false
            }
        }
        runCatching { gattServer?.close() }
        gattServer = null
        advertiser = null
        scanner = null
        // Resetting every receiver first lets each one discard its partial transfer before the map
        // is emptied.
        receivers.values.forEach { it.reset() }
        receivers.clear()
        orderedScan.clear()
        _peers.value = emptyList()
    }

    /** Sends one postal package to [device] using the shared RX characteristic framing; false if empty or over 6 MiB. */
    suspend fun sendPostalPackage(
        device: BluetoothDevice,
        payload: ByteArray,
        onProgress: (Float) -> Unit,
    ): Boolean =
        withContext(Dispatchers.IO) {
            // An empty or oversized payload returns false before any connection is made.
            if (payload.isEmpty() || payload.size > MeshBleFraming.MAX_PAYLOAD_BYTES) return@withContext false
            // The coroutine resumes once, through finish, after the send ends, fails or
            // disconnects, or is cancelled.
            suspendCancellableCoroutine { cont ->
                val gattRef = AtomicReference<BluetoothGatt?>(null)
                val finished = AtomicBoolean(false)
                // Status of each frame's write as its callback reports it; closed when the send ends.
                val writeDone = Channel<Int>(Channel.UNLIMITED)

                // Several paths call finish: a disconnect, a failed discovery and the end of the
                // send. compareAndSet lets only the first one act. Closing writeDone makes a
                // pending receive in the send loop throw, and runCatching turns that into false.
                fun finish(ok: Boolean) {
                    if (!finished.compareAndSet(false, true)) return
                    writeDone.close()
                    // The disconnect started here later reports STATE_DISCONNECTED, which calls
                    // finish(false) again; the guard makes that call do nothing.
                    runCatching { gattRef.get()?.disconnect() }
                    runCatching { gattRef.get()?.close() }
                    cont.resume(ok)
                }

                val callback = object : BluetoothGattCallback() {
                    // 23 is the default ATT MTU, used if negotiation reports something smaller.
                    var mtu = 23

                    override fun onConnectionStateChange(
                        gatt: BluetoothGatt,
                        status: Int,
                        newState: Int,
                    ) {
                        when (newState) {
                            BluetoothProfile.STATE_DISCONNECTED -> finish(false)
                            // Service discovery only begins after the MTU answer in onMtuChanged,
                            // so frames are always sized from the negotiated value.
                            BluetoothProfile.STATE_CONNECTED -> gatt.requestMtu(517)
                        }
                    }

                    override fun onMtuChanged(gatt: BluetoothGatt, newMtu: Int, status: Int) {
                        // The status is not checked here; whatever MTU is reported, floored at 23,
                        // is used.
                        mtu = newMtu.coerceAtLeast(23)
                        gatt.discoverServices()
                    }

                    // Each write's status goes into the channel so the send loop can wait for it
                    // before writing the next frame.
                    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                        writeDone.trySend(status)
                    }

                    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            finish(false)
                            return
                        }
                        val svc = gatt.getService(SVC_UUID) ?: run {
                            finish(false)
                            return
                        }
                        val ch = svc.getCharacteristic(RX_UUID) ?: run {
                            finish(false)
                            return
                        }
                        // Writes with response make the stack call onCharacteristicWrite for every
                        // frame, which the send loop relies on.
                        ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        // The frame loop runs in its own coroutine so it can suspend on writeDone
                        // and delay without blocking the GATT callback thread.
                        scope.launch(Dispatchers.IO) {
                            val ok = runCatching {
                                sendFramesWithDelays(gatt, ch, mtu, payload, writeDone, onProgress)
                            }.getOrDefault(false)
                            finish(ok)
                        }
                    }
                }

                // autoConnect is false, so this is a direct connection attempt over LE transport.
                val gatt = device.connectGatt(app, false, callback, BluetoothDevice.TRANSPORT_LE)
                gattRef.set(gatt)

                // On cancellation the connection is closed directly; finish is not called, since a
                // cancelled continuation must not be resumed.
                cont.invokeOnCancellation {
                    runCatching { gatt.disconnect() }
                    runCatching { gatt.close() }
                }
            }
        }

    /**
     * Splits the payload into a start frame followed by data frames, then writes them one by one
     * in order. Returns true only if every write is acknowledged with GATT_SUCCESS.
     */
    private suspend fun sendFramesWithDelays(
        gatt: BluetoothGatt,
        ch: BluetoothGattCharacteristic,
        mtu: Int,
        payload: ByteArray,
        writeDone: ReceiveChannel<Int>,
        onProgress: (Float) -> Unit,
    ): Boolean {
        // ATT overhead (3) plus frame header (10); at the 23-byte default MTU that leaves 10.
        val safeData = (mtu - 3 - 10).coerceAtMost(244)
        // All frames are built before any are written. Example: a 1000-byte payload at MTU 517
        // gives min(501, 244) = 244 data bytes per frame, so four frames of 244 and one of 24,
        // plus the start frame: six frames.
        val frames = ArrayList<ByteArray>()
        frames.add(MeshBleFraming.encodeStart(payload.size))
        var offData = 0
        while (offData < payload.size) {
            val chunkLen = min(safeData, payload.size - offData)
            // Each data frame carries its payload offset, so the receiver can place the chunk
            // without counting frames.
            frames.add(MeshBleFraming.encodeData(offData, payload, offData, chunkLen))
            offData += chunkLen
        }
        var framesDone = 0
        for (frame in frames) {
            // The characteristic value is set and written on the main thread, and the shared
            // characteristic is only touched from here during a send.
            val okWrite = withContext(Dispatchers.Main) {
                ch.value = frame
                gatt.writeCharacteristic(ch)
            }
            // A rejected write, or one whose callback reports a failure, ends the whole transfer
            // with false. No frame is retried, and the receiver is left to discard its partial file.
            if (!okWrite || writeDone.receive() != BluetoothGatt.GATT_SUCCESS) return false
            // Progress counts the start frame too; in the six-frame example it reports 1/6, 2/6
            // and so on up to 1.0.
            framesDone++
            onProgress(framesDone.toFloat() / frames.size.toFloat())
            // Each frame waits for its write callback above; the fixed 45 ms pause then paces the
            // frames. A 6 MiB payload at 244 bytes per frame is about 25,800 frames, which is
            // roughly 19 minutes of delay alone.
            delay(45L)
        }
        // Reached only when every frame has been written and acknowledged.
        return true
    }

    /**
     * The sending and receiving sides both use these UUIDs, so peers running this class find and
     * write to each other's servers.
     */
    companion object {
        private const val TAG = "MeshBleRelayHost"

        /** Fixed BLE GATT service UUID for mesh postal relay. */
        val SVC_UUID: UUID = UUID.fromString("b8a70900-ee31-4600-8f4c-529e7c2c8d01")

        /** Single write characteristic receiving framed bytes. */
        val RX_UUID: UUID = UUID.fromString("b8a70901-ee31-4600-8f4c-529e7c2c8d02")
    }
}
