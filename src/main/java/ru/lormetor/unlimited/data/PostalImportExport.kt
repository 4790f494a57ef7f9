package ru.lormetor.unlimited.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import org.json.JSONArray
import org.json.JSONObject

import ru.lormetor.unlimited.crypto.sha256Hex

/**
 * Форматы почтового пакета и бэкапа чата.
 *
 * Обзор (подробные комментарии — внутри функций):
 * - **Почтовый пакет v1** (`v: 1`): сообщения лежат массивом в одном JSON.
 * - **Почтовый пакет v2** (`v: 2`): сами сообщения — вложенный JSON в UTF-8,
 *   разбит на base64-чанки + контрольная сумма SHA-256, которую проверяет получатель.
 * - **Zip v2**: в архиве `manifest.json` + `messages.json.gz` (gzip полезной нагрузки).
 * - **Бэкап v1** (`v: 3`): массив сообщений в одном JSON без контрольной суммы.
 */
object PostalImportExport {
    const val POSTAL_V1 = 1
    const val POSTAL_V2 = 2
    /** 384 KiB сырого JSON сообщений на один base64-чанк. */
    const val V2_RAW_CHUNK_BYTES = 384 * 1024
    /** Мягкий лимит длины inline-JSON в символах. */
    const val INLINE_JSON_SOFT_MAX_CHARS = 750_000

    /** Имена записей внутри zip. */
    private const val ZIP_ENTRY_MANIFEST = "manifest.json"
    private const val ZIP_ENTRY_MESSAGES = "messages.json.gz"

    /** Сериализует массив сообщений в байты UTF-8 с обёрткой `{"messages":[...]}`. */
    fun messagesJsonBytes(messages: JSONArray): ByteArray =
        JSONObject().apply { put("messages", messages) }.toString().toByteArray(Charsets.UTF_8)

    /** GZIP-сжатие; возвращает сжатый массив байт. */
    fun gzip(bytes: ByteArray): ByteArray {
        // The capacity is only a starting size of at most 8 KiB, and the buffer grows as needed.
        val bos = ByteArrayOutputStream(bytes.size.coerceAtMost(8 * 1024))
        // use closes the gzip stream, which writes the trailer. Reading bos before the close would
        // give a truncated stream.
        GZIPOutputStream(bos).use { it.write(bytes) }
        return bos.toByteArray()
    }

    /** Обратная операция к [gzip]. */
    fun gunzip(bytes: ByteArray): ByteArray =
        GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }


    /**
     * Строит **почтовый пакет v2** как JSON-строку (поле `chunks` — список base64-строк).
     *
     * Отдаём *один* UTF-8 JSON объект с полями chunk_count и chunks без gzip.
     * Итоговый размер растёт (base64). Для больших сообщений см. [buildPostalZipBytes].
     */
    fun buildPostalV2Json(from: String, to: String, created: Long, messages: JSONArray): String {
        val inner = messagesJsonBytes(messages)
        val sha = sha256Hex(inner)

        val chunks = JSONArray()
        var off = 0
        // Inner is never empty, because the wrapper alone is {"messages":[]}, so there is always
        // at least one chunk. Example: 1,000,000 bytes gives chunks of 393,216, 393,216 and
        // 213,568 bytes.
        while (off < inner.size) {
            val end = minOf(off + V2_RAW_CHUNK_BYTES, inner.size)
            // Splitting on raw bytes may cut a multi-byte UTF-8 character. This is harmless
            // because the reader joins the decoded bytes before decoding the text.
            val part = inner.copyOfRange(off, end)
            // 393,216 is divisible by 3, so every full chunk encodes to 524,288 characters with no
            // padding. Only the last chunk may end in '='.
            chunks.put(Base64.getEncoder().encodeToString(part))
            off = end
        }

        return JSONObject().apply {
            put("v", POSTAL_V2)
            put("from", from)
            put("to", to)
            put("created", created)
            put("encoding", "utf8_json_gzip_optional")
            put("messages_sha256", sha)
            put("chunk_count", chunks.length())
            put("chunks", chunks)
        }.toString()
    }


    /**
     * Строит **почтовый пакет v2** в виде **ZIP-архива** с двумя записями:
     * `manifest.json` (заголовок + SHA-256) и `messages.json.gz` (сжатая полезная нагрузка).
     *
     * SHA-256 всегда считается от **не сжатого** JSON-представления сообщений,
     * поэтому приёмник независимо проверяет целостность.
     */
    fun buildPostalZipBytes(from: String, to: String, created: Long, messages: JSONArray): ByteArray {
        val inner = messagesJsonBytes(messages)
        val gz = gzip(inner)
        // The hash covers the uncompressed bytes, so the reader checks it after gunzip.
        val sha = sha256Hex(inner)

        val manifest = JSONObject().apply {
            put("v", POSTAL_V2)
            put("from", from)
            put("to", to)
            put("created", created)
            put("messages_sha256", sha)
            put("gzip", true)
        }.toString().toByteArray(Charsets.UTF_8)

        val bos = ByteArrayOutputStream()
        // Closing the zip writes the central directory, so toByteArray is called only after use
        // returns.
        ZipOutputStream(bos).use { z ->
            z.putNextEntry(ZipEntry(ZIP_ENTRY_MANIFEST))
            z.write(manifest)
            z.closeEntry()
            // Readers find entries by name, not position, but the manifest still goes first.
            z.putNextEntry(ZipEntry(ZIP_ENTRY_MESSAGES))
            z.write(gz)
            z.closeEntry()
        }
        return bos.toByteArray()
    }


    /** Бэкап v1 — один массив сообщений без контрольной суммы. */
    fun buildChatBackupV1Json(
        selfPub: String,
        peerPub: String,
        created: Long,
        messages: JSONArray,
    ): String {
        return JSONObject().apply {
            put("v", CHAT_BACKUP_V1)
            put("kind", "chat_backup")
            put("self", selfPub)
            put("peer", peerPub)
            put("created", created)
            put("messages", messages)
        }.toString()
    }


    /** Бэкап чата с сообщениями в base64-чанках и контрольной суммой SHA-256. */
    fun buildChatBackupV2Json(
        selfPub: String,
        peerPub: String,
        created: Long,
        messages: JSONArray,
    ): String {
        val inner = messagesJsonBytes(messages)
        val sha = sha256Hex(inner)
        val chunks = JSONArray()
        var off = 0
        while (off < inner.size) {
            val end = minOf(off + V2_RAW_CHUNK_BYTES, inner.size)
            chunks.put(Base64.getEncoder().encodeToString(inner.copyOfRange(off, end)))
            off = end
        }
        return JSONObject().apply {
            put("v", CHAT_BACKUP_V1)
            put("kind", "chat_backup")
            put("self", selfPub)
            put("peer", peerPub)
            put("created", created)
            put("encoding", "utf8_json_gzip_optional")
            put("messages_sha256", sha)
            put("chunk_count", chunks.length())
            put("chunks", chunks)
        }.toString()
    }


    /**
     * Бэкап чата в ZIP: та же раскладка записей, что и у почтового zip,
     * только в манифесте `v=3`, `kind="chat_backup"` и ключи обеих сторон (self/peer).
     */
    fun buildChatBackupZipBytes(
        selfPub: String,
        peerPub: String,
        created: Long,
        messages: JSONArray,
    ): ByteArray {
        val inner = messagesJsonBytes(messages)
        val gz = gzip(inner)
        val sha = sha256Hex(inner)

        val manifest = JSONObject().apply {
            put("v", CHAT_BACKUP_V1)
            put("kind", "chat_backup")
            put("self", selfPub)
            put("peer", peerPub)
            put("created", created)
            put("messages_sha256", sha)
            put("gzip", true)
        }.toString().toByteArray(Charsets.UTF_8)

        val bos = ByteArrayOutputStream()
        ZipOutputStream(bos).use { z ->
            z.putNextEntry(ZipEntry(ZIP_ENTRY_MANIFEST))
            z.write(manifest)
            z.closeEntry()
            z.putNextEntry(ZipEntry(ZIP_ENTRY_MESSAGES))
            z.write(gz)
            z.closeEntry()
        }
        return bos.toByteArray()
    }

    /**
     * Value 3 keeps chat backups out of the postal range 1–2, so parsePostalJsonRoot rejects a
     * backup through its else branch and parsePostalZip through require.
     */
    const val CHAT_BACKUP_V1 = 3


    /**
     * Парсит JSON-пакет v1/v2.
     *
     * Возвращает тройку (from, to, messages). В v2 целостность проверяется по SHA-256:
     * чанки склеиваются, хэш сравнивается с заявленным, затем парсим внутренний JSON.
     */
    fun parsePostalJsonRoot(root: JSONObject): Triple<String, String, JSONArray> {
        // A missing "v" is treated as a version 1 packet.
        val ver = root.optInt("v", 1)
        return when (ver) {
            POSTAL_V1 -> {
                // Addresses are trimmed and lowercased, so the same key with different case or
                // whitespace compares equal.
                val from = root.getString("from").trim().lowercase()
                val to = root.getString("to").trim().lowercase()
                val arr = root.getJSONArray("messages")
                Triple(from, to, arr)
            }
            POSTAL_V2 -> {
                val from = root.getString("from").trim().lowercase()
                val to = root.getString("to").trim().lowercase()
                // The declared hash is trimmed and lowercased before it is compared with the
                // computed one.
                val expectSha = root.getString("messages_sha256").trim().lowercase()
                val chunks = root.getJSONArray("chunks")
                val concat = ByteArrayOutputStream()
                // Chunks are joined in array order, and chunk_count is not read. An empty chunks
                // array yields empty bytes, which fail at the hash check or the JSON parse.
                for (i in 0 until chunks.length()) {
                    val part = Base64.getDecoder().decode(chunks.getString(i))
                    concat.write(part)
                }
                val inner = concat.toByteArray()
                val actual = sha256Hex(inner)
                if (actual != expectSha) error("Почтовый пакет повреждён: не совпала контрольная сумма сообщений")
                // The inner JSON is parsed only after the hash matches, so damaged bytes never
                // reach the parser.
                val innerObj = JSONObject(String(inner, Charsets.UTF_8))
                val arr = innerObj.getJSONArray("messages")
                Triple(from, to, arr)
            }
            else -> error("Неизвестная версия пакета: $ver")
        }
    }

    /**
     * Парсит ZIP-вариант бандла v2 (`manifest.json` + `messages.json.gz`).
     *
     * Считываем записи в память (manifest разбирается сразу), затем распаковываем gz
     * (или берём «как есть»), сравниваем SHA-256 и парсим финальный массив сообщений.
     */
    fun parsePostalZip(bytes: ByteArray): Triple<String, String, JSONArray> {
        val zis = ZipInputStream(ByteArrayInputStream(bytes))
        var manifestObj: JSONObject? = null
        var gzBytes: ByteArray? = null
        // Entries with other names are read and dropped. If a name repeats, the last entry wins.
        while (true) {
            val e = zis.nextEntry ?: break
            try {
                val n = e.name
                // The whole entry is read into memory before the next one. No size limit is
                // applied here.
                val data = readZipEntryBytes(zis)
                when (n) {
                    ZIP_ENTRY_MANIFEST -> manifestObj = JSONObject(String(data, Charsets.UTF_8))
                    ZIP_ENTRY_MESSAGES -> gzBytes = data
                }
            } finally {
                zis.closeEntry()
            }
        }
        zis.close()

        val manifest = manifestObj ?: error("В архиве нет manifest.json")
        // A missing "v" throws JSONException, and any version other than 2 throws
        // IllegalArgumentException. This includes the v=3 backup zip.
        require(manifest.getInt("v") == POSTAL_V2)
        val from = manifest.getString("from").trim().lowercase()
        val to = manifest.getString("to").trim().lowercase()
        val expectSha = manifest.getString("messages_sha256").trim().lowercase()

        val gzRaw = gzBytes ?: error("В архиве нет messages.json.gz")
        // Without a "gzip" field the payload is treated as compressed. The flag must be true for
        // archives made by buildPostalZipBytes.
        val inner = if (manifest.optBoolean("gzip", true)) gunzip(gzRaw) else gzRaw
        val actual = sha256Hex(inner)
        if (actual != expectSha) error("Почтовый архив повреждён: не совпала контрольная сумма")
        val msgObj = JSONObject(String(inner, Charsets.UTF_8))
        return Triple(from, to, msgObj.getJSONArray("messages"))
    }

    /**
     * Проверка сигнатуры ZIP: `PK` и затем 03 04, 05 06 или 07 08
     * (обычный, пустой или spanned-архив). Отличает архив от голого JSON.
     */
    fun isZipPostal(bytes: ByteArray): Boolean =
        bytes.size >= 4 &&
            bytes[0].toInt() == 0x50 &&
            bytes[1].toInt() == 0x4B &&
            (bytes[2].toInt() == 0x03 || bytes[2].toInt() == 0x05 || bytes[2].toInt() == 0x07) &&
            (bytes[3].toInt() == 0x04 || bytes[3].toInt() == 0x06 || bytes[3].toInt() == 0x08)

    /** Читает текущую запись ZIP в массив байт целиком. */
    private fun readZipEntryBytes(zis: ZipInputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = zis.read(buf)
            // read returns -1 at the end of the current entry. Because buf is non-empty, 0 is not
            // expected, and it also ends the loop.
            if (n <= 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }
}
