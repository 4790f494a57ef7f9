/*
 * Packs a hex key pair into a password-protected JSON backup and unpacks it again. Export derives
 * a 256-bit AES key from the password with PBKDF2 over a fresh random salt, encrypts an inner JSON
 * of the two keys with AES-GCM, and stores salt, IV and ciphertext as Base64 next to the
 * parameters. Import reads those parameters back, derives the same key and lets the GCM tag check
 * reject a wrong password or altered data. Both directions share deriveKey and the constants, but
 * import takes the iteration count from the file.
 */
package ru.lormetor.unlimited.crypto

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * JSON-обёртка: KDF PBKDF2-HMAC-SHA256 + AES-GCM (без внешних криптобиблиотек).
 */
object IdentityBackupCodec {
    private const val VERSION = 1
    private const val PBKDF2_ITERATIONS = 140_000
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    private const val GCM_TAG_BITS = 128
    private const val AES_KEY_BITS = 256

    fun exportEncryptedJson(
        publicHex: String,
        privateHex: String,
        password: String,
    ): String {
        require(password.isNotEmpty()) { "Пустой пароль" }

        // Salt and IV are random for each export, so two backups made with the same password use
        // different keys and nonces.
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val aesKey = deriveKey(password, salt, PBKDF2_ITERATIONS)

        val inner = JSONObject().apply {
            // Keys are lowercased here but not trimmed; import trims and lowercases again.
            put("pub", publicHex.lowercase())
            put("priv", privateHex.lowercase())
        }.toString()

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(aesKey, "AES"),
            GCMParameterSpec(GCM_TAG_BITS, iv),
        )
        // With GCM the 16-byte tag (GCM_TAG_BITS 128) is appended to the returned ciphertext, and
        // import needs it to verify.
        val ct = cipher.doFinal(inner.toByteArray(Charsets.UTF_8))

        return JSONObject().apply {
            put("v", VERSION)
            put("kdf", "PBKDF2WithHmacSHA256")
            put("iter", PBKDF2_ITERATIONS)
            put("saltB64", Base64.encodeToString(salt, Base64.NO_WRAP))
            put("ivB64", Base64.encodeToString(iv, Base64.NO_WRAP))
            put("ctB64", Base64.encodeToString(ct, Base64.NO_WRAP))
            // Only this 12-character public prefix is stored unencrypted, and importDecrypted does
            // not read it.
            put("pubHint", publicHex.trim().lowercase().take(12))
        }.toString()
    }

    fun importDecrypted(json: String, password: String): DecryptedIdentity {
        require(password.isNotEmpty()) { "Пустой пароль" }
        val root = JSONObject(json.trim())
        // A missing "v" or "kdf" field makes getInt or getString throw JSONException rather than
        // fail the require.
        require(root.getInt("v") == VERSION) { "Неизвестная версия экспорта" }
        require(root.getString("kdf") == "PBKDF2WithHmacSHA256") { "Неизвестный KDF" }
        // A missing iter falls back to 140 000, and out-of-range values are clamped: 1 000 becomes
        // 10 000 and 1 000 000 becomes 500 000, which then derives a different key and fails the
        // tag check.
        val iter = root.optInt("iter", PBKDF2_ITERATIONS).coerceIn(10_000, 500_000)
        val salt = Base64.decode(root.getString("saltB64"), Base64.NO_WRAP)
        val iv = Base64.decode(root.getString("ivB64"), Base64.NO_WRAP)
        val ct = Base64.decode(root.getString("ctB64"), Base64.NO_WRAP)

        val aesKey = deriveKey(password, salt, iter)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(aesKey, "AES"),
            GCMParameterSpec(GCM_TAG_BITS, iv),
        )
        // A wrong password or changed ciphertext makes doFinal throw AEADBadTagException here,
        // before any JSON is parsed.
        val plain = cipher.doFinal(ct).toString(Charsets.UTF_8)
        val o = JSONObject(plain)
        val pub = o.getString("pub").trim().lowercase()
        val priv = o.getString("priv").trim().lowercase()
        // Each key must be exactly 64 hex characters (32 bytes), otherwise
        // IllegalArgumentException is thrown without a message.
        require(pub.length == 64 && priv.length == 64)
        return DecryptedIdentity(publicHex = pub, privateHex = priv)
    }

    private fun deriveKey(password: String, salt: ByteArray, iterations: Int): ByteArray {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // The 256-bit length requested from PBKDF2 yields the 32-byte AES key.
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, AES_KEY_BITS)
        return f.generateSecret(spec).encoded
    }

    data class DecryptedIdentity(
        val publicHex: String,
        val privateHex: String,
    )
}
