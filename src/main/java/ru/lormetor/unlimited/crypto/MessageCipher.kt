package ru.lormetor.unlimited.crypto

import com.google.crypto.tink.subtle.Hkdf
import com.google.crypto.tink.subtle.X25519
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The message cipher: AES-256-GCM under a 12-byte random nonce (the split payload files keep that
 * nonce size), with keys agreed by X25519 between two identities.
 */
object MessageCipher {
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()

    fun encrypt(plain: String, key: SecretKey): Pair<ByteArray, ByteArray> =
        encryptBytes(plain.toByteArray(Charsets.UTF_8), key)

    fun encryptBytes(bytes: ByteArray, key: SecretKey): Pair<ByteArray, ByteArray> {
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
        return nonce to c.doFinal(bytes)
    }

    fun decrypt(nonce: ByteArray, ct: ByteArray, key: SecretKey): String =
        String(decryptBytes(nonce, ct, key), Charsets.UTF_8)

    fun decryptBytes(nonce: ByteArray, ct: ByteArray, key: SecretKey): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
        return c.doFinal(ct)
    }

    fun aesKey(raw32: ByteArray): SecretKey = SecretKeySpec(raw32, "AES")

    /** A new identity as (private hex, public hex), 32 bytes each. */
    fun newIdentityKeyPair(): Pair<String, String> {
        val priv = X25519.generatePrivateKey()
        return bytesToHex(priv) to bytesToHex(X25519.publicFromPrivate(priv))
    }

    /**
     * The key two identities share: X25519 of one side's private key and the other's public key,
     * through HKDF-SHA256 bound to both public keys in sorted order, so both sides derive it alike.
     */
    fun agreeChatKey(privateHex: String, publicHex: String, peerPublicHex: String): SecretKey {
        val shared = X25519.computeSharedSecret(hexToBytes(privateHex), hexToBytes(peerPublicHex))
        val info = listOf(publicHex, peerPublicHex).sorted().joinToString(":", prefix = "mesh-dm-v1:")
        return aesKey(Hkdf.computeHkdf("HMACSHA256", shared, ByteArray(0), info.toByteArray(), 32))
    }
}
