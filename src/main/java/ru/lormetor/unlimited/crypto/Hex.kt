package ru.lormetor.unlimited.crypto

import java.security.MessageDigest

/** Decodes an even-length hex string; any other character or an odd length throws. */
fun hexToBytes(hex: String): ByteArray {
    require(hex.length % 2 == 0) { "odd hex length" }
    return ByteArray(hex.length / 2) { i ->
        ((Character.digit(hex[2 * i], 16) shl 4) or Character.digit(hex[2 * i + 1], 16)).also {
            require(it >= 0) { "not hex" }
        }.toByte()
    }
}

fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

/** Lowercase hex of the SHA-256 of [bytes]. */
fun sha256Hex(bytes: ByteArray): String = bytesToHex(MessageDigest.getInstance("SHA-256").digest(bytes))
