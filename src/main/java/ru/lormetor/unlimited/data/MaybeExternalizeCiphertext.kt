package ru.lormetor.unlimited.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Не меньше 700 KiB — в файл во внутреннем storage, в БД остаётся относительный путь. */
internal const val MESSAGE_CIPHER_EXTERNAL_THRESHOLD = 700 * 1024

internal suspend fun maybeExternalizeCiphertext(
    combined: ByteArray,
    messageId: String,
    repository: MessengerRepository,
): Pair<ByteArray, String?> = withContext(Dispatchers.IO) {
    if (combined.size < MESSAGE_CIPHER_EXTERNAL_THRESHOLD) return@withContext combined to null
    val rel = "mesh_msg_cipher_blob/$messageId.bin"
    val f =
        File(
            repository.databasesParentDir(),
            rel,
        )
    f.parentFile?.mkdirs()
    f.writeBytes(combined)
    ByteArray(0) to rel
}
