/*
 * Keeps the key pair that was replaced during rotation, together with an expiry time in
 * milliseconds, in EncryptedSharedPreferences. If encrypted storage cannot be built, a plain
 * private prefs file is used instead. After rotating, the caller stores the old pair with
 * putPreviousIdentity. Both getters return null once the expiry has passed, although the entries
 * stay stored until clear removes them.
 */
package ru.lormetor.unlimited.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Хранит предыдущую ключевую пару после ротации.
 *
 * После истечения срока действия значения при чтении не возвращаются.
 */
class IdentityRotationStore private constructor(
    private val prefs: SharedPreferences,
) {
    companion object {
        private const val TAG = "IdentityRotationStore"
        private const val PREFS = "mesh_rotation_fallback"
        private const val KEY_PREV_PRIV = "prev_priv"
        private const val KEY_PREV_PUB = "prev_pub"
        private const val KEY_VALID_UNTIL = "valid_until"

        fun create(context: Context): IdentityRotationStore {
            return try {
                val masterKey = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val p = EncryptedSharedPreferences.create(
                    context.applicationContext,
                    PREFS,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                IdentityRotationStore(p)
            } catch (e: Exception) {
                // The fallback uses a different file name, so values written through one backend
                // are not visible through the other.
                Log.e(TAG, "Encrypted rotation prefs unavailable, plain fallback", e)
                IdentityRotationStore(context.applicationContext.getSharedPreferences("mesh_rotation_fallback_plain", Context.MODE_PRIVATE))
            }
        }
    }

    fun clear() {
        prefs.edit()
            .remove(KEY_PREV_PRIV)
            .remove(KEY_PREV_PUB)
            .remove(KEY_VALID_UNTIL)
            .apply()
    }

    fun putPreviousIdentity(
        privateHex: String,
        publicHex: String,
        validUntilMs: Long,
    ) {
        // All three values go into one edit, so they are applied together; apply updates memory at
        // once and writes to disk asynchronously.
        prefs.edit()
            .putString(KEY_PREV_PRIV, privateHex)
            .putString(KEY_PREV_PUB, publicHex)
            .putLong(KEY_VALID_UNTIL, validUntilMs)
            .apply()
    }

    fun isValid(now: Long = System.currentTimeMillis()): Boolean {
        // Validity depends only on the private key entry being present.
        if (!prefs.contains(KEY_PREV_PRIV)) return false
        // A missing expiry reads as 0, which is expired for any positive time; an expiry equal to
        // now also counts as expired.
        return prefs.getLong(KEY_VALID_UNTIL, 0L) > now
    }

    /**
     * Each getter checks validity again against the current time, so reading the private and
     * public key separately around the expiry moment can return one of them and null for the
     * other.
     */
    fun getPreviousPrivateHex(): String? =
        if (isValid()) prefs.getString(KEY_PREV_PRIV, null) else null

    fun getPreviousPublicHex(): String? =
        if (isValid()) prefs.getString(KEY_PREV_PUB, null) else null
}
