package ru.lormetor.unlimited

import android.content.Context
import android.util.Log
import ru.lormetor.unlimited.mesh.MeshPermissions
import ru.lormetor.unlimited.mesh.MeshRelayService

/** Starts the BLE relay again after the app starts, when the user left it on. */
object BleMeshInitializer {
    private const val TAG = "BleMeshInitializer"

    fun schedulePrimeAfterBootstrapInit(activity: Context, reason: String) {
        val repo = (activity.applicationContext as MeshApp).repository
        if (!repo.bleRelayEnabled) return
        if (MeshPermissions.missingPermissions(activity).isNotEmpty()) {
            Log.i(TAG, "$reason: relay left off, permissions missing")
            return
        }
        MeshRelayService.start(activity)
    }
}
