/*
 * Polls the relay host's peer list into Compose state every 500 ms while bleSendOpen stays true.
 */
package ru.lormetor.unlimited

import android.bluetooth.le.ScanResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import ru.lormetor.unlimited.mesh.MeshRelayService

/** Синхронизация списка BLE-пиров с relay host, пока открыт bleSendOpen. */
internal suspend fun blePeersPoller(
    bleSendOpen: MutableState<Boolean>,
    blePeers: MutableState<List<ScanResult>>,
) {
    while (bleSendOpen.value) {
        // A missing relay host or peer list gives an empty list.
        blePeers.value = MeshRelayService.relayHostRef?.peers?.value.orEmpty()
        delay(500)
    }
}
