/*
 * Keeps the long-term key pair as hex strings in EncryptedSharedPreferences, or in a plain private
 * prefs file when encrypted storage cannot be built. The private key is stored under "pk" and the
 * public key under "pub". Callers are expected to check hasIdentity first, because the getters
 * throw IllegalStateException when no key has been saved.
 */
package ru.lormetor.unlimited.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Хранит долговременные ключи — в EncryptedSharedPreferences (GCM). */
class IdentityStore private constructor(
    private val prefs: SharedPreferences,
) {
    companion object {
        private const val TAG = "IdentityStore"
        private const val PREFS = "mesh_identity"
        private const val KEY_PRIV = "pk"
        private const val KEY_PUB = "pub"

        fun create(context: Context): IdentityStore {
            return try {
                val masterKey = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val p = EncryptedSharedPreferences.create(
                    context.applicationContext,
                    PREFS,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
                Log.i(TAG, "Using encrypted identity storage")
                IdentityStore(p)
            } catch (e: Exception) {
                Log.e(TAG, "Encrypted prefs unavailable, falling back to plain prefs", e)
                // The plain file has its own name, so keys saved in one backend are not found
                // after switching to the other.
                IdentityStore(
                    context.applicationContext.getSharedPreferences("mesh_identity_plain", Context.MODE_PRIVATE),
                )
            }
        }
    }

    fun hasIdentity(): Boolean =
        try {
            // If reading the stored value throws, for example because decryption fails, the catch
            // below reports that no identity exists instead of crashing.
            prefs.contains(KEY_PRIV) && prefs.getString(KEY_PRIV, null) != null
        } catch (_: Exception) {
            false
        }

    /**
     * Both keys are written in one edit; apply makes them readable in memory at once and persists
     * them asynchronously.
     */
    fun saveIdentity(privatePkcs8Hex: String, publicRawHex: String) {
        prefs.edit()
            .putString(KEY_PRIV, privatePkcs8Hex)
            .putString(KEY_PUB, publicRawHex)
            .apply()
    }

    /**
     * error throws IllegalStateException when no private key has been saved.
     */
    fun getPrivateKeyHex(): String =
        prefs.getString(KEY_PRIV, null) ?: error("Нет личности")

    /**
     * The value is read from prefs on every access and is not cached.
     */
    val publicKeyHex: String
        get() = prefs.getString(KEY_PUB, null) ?: error("Нет личности")

    /**
     * Passes publicKeyHex to hexToBytes, so a missing key throws the same IllegalStateException.
     */
    fun getPublicKeyRaw(): ByteArray = hexToBytes(publicKeyHex)
}
