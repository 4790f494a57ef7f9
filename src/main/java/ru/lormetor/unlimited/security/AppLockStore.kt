/*
 * Keeps the app's PIN lock state in preferences: an enabled flag, a biometric flag, and a salted
 * SHA-256 hash of the PIN with its salt stored as Base64. create builds the store over
 * EncryptedSharedPreferences with an AES256-GCM master key, or over a separately named plain
 * preferences file if that throws. Each write method bumps settingsRevision so observers can
 * re-read the settings, while the flag readers turn any exception into false. setPin must succeed
 * before setLockEnabled(true) has any effect.
 */
package ru.lormetor.unlimited.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.lormetor.unlimited.crypto.sha256Hex
import java.security.SecureRandom
import java.util.Locale

/** Короткий PIN приложения (4–8 цифр, SHA-256 + соль). */
class AppLockStore private constructor(
    private val prefs: SharedPreferences,
) {
    /**
     * The counter only grows, and its value means nothing beyond changing after each write, so
     * collectors of the StateFlow get a new emission.
     */
    private val _settingsRevision = MutableStateFlow(0)
    val settingsRevision: StateFlow<Int> = _settingsRevision.asStateFlow()

    private fun bump() {
        _settingsRevision.value += 1
    }

    /**
     * Any exception while reading the preference reads as "lock off".
     */
    fun isLockEnabled(): Boolean =
        try {
            prefs.getBoolean(KEY_ENABLED, false)
        } catch (_: Exception) {
            false
        }

    /** PIN сохранён (есть хэш). */
    fun hasPinConfigured(): Boolean =
        try {
            // A blank stored hash counts the same as no PIN.
            !prefs.getString(KEY_PIN_HASH, null).isNullOrBlank()
        } catch (_: Exception) {
            false
        }

    /** Нужна ли блокировка: она включена и PIN задан. */
    fun needsLockGate(): Boolean = isLockEnabled() && hasPinConfigured()

    fun isBiometricUnlockEnabled(): Boolean =
        try {
            prefs.getBoolean(KEY_BIOMETRIC, false)
        } catch (_: Exception) {
            false
        }

    fun setBiometricUnlockEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BIOMETRIC, enabled).apply()
        bump()
    }

    fun setLockEnabled(enabled: Boolean) {
        // Enabling without a PIN is silently ignored and causes no revision bump, while disabling
        // is written in every case.
        if (enabled && !hasPinConfigured()) return
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
        bump()
    }

    fun setPin(newPin: String) {
        // For example, "123" or "123456789" throws IllegalArgumentException.
        require(newPin.length in PIN_LEN_MIN..PIN_LEN_MAX) { "PIN: от $PIN_LEN_MIN до $PIN_LEN_MAX цифр" }
        // isDigit accepts any Unicode digit, not only ASCII 0 to 9.
        require(newPin.all { it.isDigit() }) { "Только цифры" }
        // A fresh 16-byte random salt is made on each call, so setting the same PIN twice stores
        // different hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // The hash input is the salt bytes followed by the UTF-8 PIN bytes, and verifyPin must
        // rebuild it in the same order.
        val hash = sha256Hex(salt + newPin.toByteArray(Charsets.UTF_8)).lowercase()
        // Salt, hash and enabled flag go in one edit, so setting a PIN also turns the lock on.
        prefs.edit()
            .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_PIN_HASH, hash)
            .putBoolean(KEY_ENABLED, true)
            .apply()
        bump()
    }

    fun verifyPin(pin: String): Boolean {
        // If either the salt or the hash is missing, every PIN is rejected.
        val saltB64 = prefs.getString(KEY_SALT, null) ?: return false
        val expected = prefs.getString(KEY_PIN_HASH, null) ?: return false
        return try {
            val salt = Base64.decode(saltB64, Base64.NO_WRAP)
            // Both sides are lowercased, so the case of the hex digits never affects the match.
            sha256Hex(salt + pin.toByteArray(Charsets.UTF_8)).lowercase() == expected.lowercase()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Biometric unlock is reset together with the PIN, and the enabled flag is written false
     * rather than removed.
     */
    fun clearLock() {
        prefs.edit()
            .remove(KEY_SALT)
            .remove(KEY_PIN_HASH)
            .putBoolean(KEY_ENABLED, false)
            .putBoolean(KEY_BIOMETRIC, false)
            .apply()
        bump()
    }

    companion object {
        private const val TAG = "AppLockStore"

        fun create(context: Context): AppLockStore {
            return try {
                val masterKey = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val prefs = EncryptedSharedPreferences.create(
                    context.applicationContext,
                    PREFS,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
                Log.i(TAG, "App lock prefs: encrypted")
                AppLockStore(prefs)
            } catch (e: Exception) {
                Log.e(TAG, "Encrypted app-lock prefs unavailable, plain fallback", e)
                // The plain file has a different name, so nothing stored in the encrypted file is
                // visible through this store.
                AppLockStore(context.applicationContext.getSharedPreferences(PREFS_PLAIN, Context.MODE_PRIVATE))
            }
        }

        private const val PREFS = "mesh_app_lock"
        private const val PREFS_PLAIN = "mesh_app_lock_plain"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_SALT = "pin_salt_b64"
        private const val KEY_PIN_HASH = "pin_sha256"
        private const val KEY_BIOMETRIC = "biometric_ok"

        const val PIN_LEN_MIN = 4
        const val PIN_LEN_MAX = 8
    }
}
