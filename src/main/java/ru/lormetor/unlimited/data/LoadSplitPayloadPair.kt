/*
 * Gets a message payload's nonce and ciphertext, either from a blob file under the databases'
 * parent directory or from inline columns.
 */
package ru.lormetor.unlimited.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MessengerRepository.loadSplitPayloadPair(m: MessageEntity): Pair<ByteArray, ByteArray>? = withContext(Dispatchers.IO) {
    // A non-blank blob path always takes precedence: if that file is missing or too short, null is
    // returned without trying the inline fields.
    m.payloadBlobPath?.takeIf { it.isNotBlank() }?.let { rel ->
        val f = File(databasesParentDir(), rel)
        if (!f.exists()) return@withContext null
        val all = f.readBytes()
        // Blob file layout: 12-byte nonce followed by the ciphertext.
        val nonceBytes = 12
        // A file of 12 bytes or fewer would give an empty ciphertext; a 40-byte file splits into
        // 12 + 28.
        if (all.size <= nonceBytes) return@withContext null
        return@withContext all.copyOfRange(0, nonceBytes) to all.copyOfRange(nonceBytes, all.size)
    }
    val n = m.payloadNonce
    val c = m.payloadCipher
    if (n != null && c != null) n to c else null
}
