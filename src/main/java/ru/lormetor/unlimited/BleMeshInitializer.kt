package ru.lormetor.unlimited

import android.content.Context
import android.util.Log
import ru.lormetor.unlimited.mesh.MeshPermissions
import ru.lormetor.unlimited.mesh.MeshRelayService

/** Starts the BLE relay again after the app starts, when the user left it on. */
object BleMeshInitializer {
    private const val TAG = "BleMeshInitializer"

    fun startRelayIfLeftOn(context: Context, reason: String) {
        val repo = (context.applicationContext as MeshApp).repository
        // A relay still running from before this activity keeps its host and transfers.
        if (!repo.bleRelayEnabled || MeshRelayService.relayHostRef != null) return
        val missing = MeshPermissions.missingPermissions(context)
        if (missing.isNotEmpty()) {
            Log.i(TAG, "$reason: relay left off, permissions missing: ${missing.joinToString()}")
            return
        }
        MeshRelayService.start(context)
    }
}
