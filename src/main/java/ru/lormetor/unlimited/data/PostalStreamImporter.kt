/*
 * Imports a postal package from a stream without holding the raw file in memory. The stream is
 * first spooled to temporary files in workDir, and its first four bytes pick the route. A zip goes
 * through entry scanning, manifest checks, gunzip with a SHA-256 check, and then streaming
 * JsonReader parsing. Anything else is read whole as one JSON object. Every decoded message is
 * passed to the caller's insertOne together with the sender key, and the number of true results
 * chooses Success or Empty. The cancelled callback is polled inside the copy and read loops, and
 * temp files are deleted in finally blocks.
 */
package ru.lormetor.unlimited.data

import android.util.JsonReader
import android.util.JsonToken
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Импорт почтового пакета **без** чтения всего файла в `ByteArray`.
 *
 * Поток → временные файлы в `workDir` (удаляются в `finally`).
 */
object PostalStreamImporter {

    /** Лимит распакованного `messages.json`. */
    const val MAX_INNER_BYTES = 64L * 1024 * 1024

    /** Лимит плоского `.json`, который читается в память целиком. */
    const val MAX_JSON_FILE_BYTES = 12L * 1024 * 1024

    /** Копирует поток с callback-ом прогресса (0..0.99 при известном размере, иначе -1). */
    fun copyStreamWithProgress(
        from: InputStream,
        to: OutputStream,
        totalHint: Long,
        onProgress: (Float) -> Unit,
        cancelled: () -> Boolean,
    ): Long {
        val buf = ByteArray(DEFAULT_BUF)
        var done = 0L
        while (true) {
            if (cancelled()) throw CancellationException()
            val n = from.read(buf)
            // A non-empty buffer makes read return -1 at end of stream, so this exits only at EOF.
            if (n <= 0) break
            to.write(buf, 0, n)
            done += n
            // Example: with totalHint 1000, 500 bytes copied reports 0.5, and 1000 bytes is capped
            // at 0.99, so this method never reports completion itself.
            if (totalHint > 0) onProgress((done.toFloat() / totalHint).coerceIn(0f, 0.99f))
            else onProgress(-1f)
        }
        return done
    }

    /**
     * Распаковывает gzip из [gzIn] в [outFile] без накопления распакованных байт в массиве JVM.
     * Параллельно считает SHA-256 распакованного содержимого (чтобы сверить с `messages_sha256` из manifest).
     */
    fun gunzipToFileWithSha256(
        gzIn: InputStream,
        outFile: File,
        onProgress: (Float) -> Unit,
        cancelled: () -> Boolean,
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        GZIPInputStream(gzIn).use { g ->
            FileOutputStream(outFile).use { out ->
                val buf = ByteArray(DEFAULT_BUF)
                var written = 0L
                while (true) {
                    if (cancelled()) throw CancellationException()
                    val n = g.read(buf)
                    if (n <= 0) break
                    digest.update(buf, 0, n)
                    out.write(buf, 0, n)
                    written += n
                    // 0x3FFFF masks the low 18 bits, so this fires only when the running total is
                    // an exact multiple of 262144. Because read sizes vary, several such
                    // boundaries can pass without a callback.
                    if (written and 0x3FFFFL == 0L) onProgress(-1f) // каждые 256 KiB
                    // The check runs after the write, so the file can exceed MAX_INNER_BYTES by up
                    // to one buffer before the exception stops the copy.
                    if (written > MAX_INNER_BYTES) throw IllegalStateException("Слишком большой распакованный пакет")
                }
            }
        }
        // Produces 64 lowercase hex characters, which is the form the caller compares against the
        // lowercased manifest value.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Сохраняет поток во временный файл: zip разбирается по manifest, плоский JSON читается целиком;
     * сообщения вставляются через [insertOne].
     */
    suspend fun importFromStream(
        stream: InputStream,
        workDir: File,
        myPubHexLower: String,
        cancelled: () -> Boolean,
        onProgress: (Float) -> Unit,
        insertOne: suspend (senderHexLower: String, msg: JSONObject) -> Boolean,
    ): PostalImportOutcome {
        workDir.mkdirs()
        // Gives all temp files of this call a shared prefix, so the finally blocks here and in
        // importZipFromStoredFile can delete exactly them.
        val tag = System.nanoTime()
        val head = ByteArray(4)
        val headLen = stream.read(head)
        // The stream returns -1 when it has no bytes at all, which ends the import before any temp
        // file exists.
        if (headLen <= 0) return PostalImportOutcome.Error("Пустой файл")
        // This early check returns the Cancelled outcome, while cancellation inside the copy loops
        // throws instead and is rethrown below.
        if (cancelled()) return PostalImportOutcome.Cancelled

        val zipIn = File(workDir, "pst_${tag}_in.zip")
        val jsonIn = File(workDir, "pst_${tag}_root.json")
        try {
            // The four head bytes are already consumed from the stream, so they are written back
            // first to keep the spooled file complete.
            if (headLen == 4 && isZipMagic(head)) {
                FileOutputStream(zipIn).use { os ->
                    os.write(head)
                    copyStreamWithProgress(stream, os, totalHint = -1L, onProgress = onProgress, cancelled = cancelled)
                }
                // The finally block still runs after this return, so zipIn is deleted only once
                // the whole zip import has finished.
                return importZipFromStoredFile(zipIn, workDir, tag, myPubHexLower, cancelled, onProgress, insertOne)
            }
            FileOutputStream(jsonIn).use { os ->
                os.write(head, 0, headLen)
                copyStreamWithProgress(stream, os, totalHint = -1L, onProgress = onProgress, cancelled = cancelled)
            }
            // The size limit is checked only after the full copy, because the stream length is
            // unknown beforehand.
            if (jsonIn.length() > MAX_JSON_FILE_BYTES) {
                return PostalImportOutcome.Error("Слишком большой JSON — экспортируйте почтовый пакет как zip")
            }
            return importJsonBytes(jsonIn.readBytes(), myPubHexLower, insertOne)
        } catch (e: CancellationException) {
            // Rethrown so that cancellation reaches the caller's coroutine instead of becoming an
            // Error outcome.
            throw e
        } catch (e: Exception) {
            // Also catches JSONException from missing manifest fields or malformed JSON in the zip
            // path, since importZipFromStoredFile has no catch of its own.
            return PostalImportOutcome.Error(e.message ?: e.toString())
        } finally {
            zipIn.delete()
            jsonIn.delete()
        }
    }

    private suspend fun importZipFromStoredFile(
        zipIn: File,
        workDir: File,
        tag: Long,
        myPubHexLower: String,
        cancelled: () -> Boolean,
        onProgress: (Float) -> Unit,
        insertOne: suspend (senderHexLower: String, msg: JSONObject) -> Boolean,
    ): PostalImportOutcome {
        val tmpGz = File(workDir, "pst_${tag}_msgs.gz")
        val tmpMsgsJson = File(workDir, "pst_${tag}_inner.json")
        try {
            var manifestJson: JSONObject? = null
            var messagesGzLen = -1L
            ZipInputStream(FileInputStream(zipIn)).use { zis ->
                while (true) {
                    // Returning from inside use still closes the zip stream.
                    if (cancelled()) return PostalImportOutcome.Cancelled
                    val e = zis.nextEntry ?: break
                    try {
                        when (e.name) {
                            "manifest.json" -> {
                                // Малый файл: читаем страховочно по лимиту.
                                val bytes = readZipEntryBytesStreaming(zis, cancelled)
                                // If the archive holds two manifest.json entries, the later one
                                // replaces the earlier one.
                                manifestJson = JSONObject(String(bytes, Charsets.UTF_8))
                            }
                            "messages.json.gz" -> {
                                // ZipEntry.size is -1 when the local header does not carry the
                                // size, which sends the copy to the unknown-size branch below.
                                messagesGzLen = e.size
                                FileOutputStream(tmpGz).use { fos ->
                                    if (messagesGzLen > 0) {
                                        copyStreamWithProgress(
                                            zis,
                                            fos,
                                            totalHint = messagesGzLen,
                                            onProgress = onProgress,
                                            cancelled = cancelled,
                                        )
                                    } else {
                                        // В зипе размер entry неизвестен до чтения — читаем потоково.
                                        copyStreamWithProgress(zis, fos, totalHint = -1L, onProgress = onProgress, cancelled = cancelled)
                                    }
                                }
                            }
                            else -> drainZipEntry(zis, cancelled)
                        }
                    } finally {
                        // Closing each entry in finally lets the loop reach the next entry even
                        // when the handler above stopped early.
                        zis.closeEntry()
                    }
                }
            }
            val manifest = manifestJson ?: return PostalImportOutcome.Error("В архиве нет manifest.json")
            // getInt and getString throw when a key is missing, and importFromStream turns that
            // into an Error.
            if (manifest.getInt("v") != PostalImportExport.POSTAL_V2) return PostalImportOutcome.Error("Неподдерживаемая версия zip")
            val from = manifest.getString("from").trim().lowercase(Locale.US)
            val to = manifest.getString("to").trim().lowercase(Locale.US)
            // A package addressed to someone else is reported as Empty, not as an error, and this
            // happens before the sender is validated.
            if (to != myPubHexLower) return PostalImportOutcome.Empty
            if (from.length != 64) return PostalImportOutcome.Error("Некорректный отправитель")
            val expectedSha = manifest.getString("messages_sha256").trim().lowercase(Locale.US)
            // The messages entry is checked only after the manifest, so a missing manifest is
            // reported first.
            if (!tmpGz.exists() || tmpGz.length() == 0L) return PostalImportOutcome.Error("В архиве нет messages.json.gz")

            // Decompression starts only after the manifest checks pass, so packages for other
            // recipients are never unpacked.
            val actualSha = FileInputStream(tmpGz).use { gin ->
                gunzipToFileWithSha256(gin, tmpMsgsJson, onProgress, cancelled)
            }
            if (actualSha != expectedSha) return PostalImportOutcome.Error("Почтовый архив повреждён: не совпала контрольная сумма")
            return parseInnerMessagesFile(tmpMsgsJson, from, cancelled, onProgress, insertOne)
        } finally {
            tmpGz.delete()
            tmpMsgsJson.delete()
        }
    }

    /**
     * Reads an unneeded entry chunk by chunk so that cancellation is still polled while it is
     * skipped.
     */
    private fun drainZipEntry(zis: ZipInputStream, cancelled: () -> Boolean) {
        val b = ByteArray(DEFAULT_BUF)
        while (true) {
            if (cancelled()) throw CancellationException()
            val n = zis.read(b)
            if (n <= 0) break
        }
    }

    private fun readZipEntryBytesStreaming(zis: ZipInputStream, cancelled: () -> Boolean): ByteArray {
        val os = ByteArrayOutputStream()
        val b = ByteArray(DEFAULT_BUF)
        while (true) {
            if (cancelled()) throw CancellationException()
            val n = zis.read(b)
            if (n <= 0) break
            os.write(b, 0, n)
            // Caps the manifest at 262144 bytes. The check follows the write, so one extra buffer
            // may be held before the exception.
            if (os.size() > 256 * 1024) throw IllegalStateException("manifest.json слишком большой")
        }
        return os.toByteArray()
    }

    private suspend fun importJsonBytes(
        bytes: ByteArray,
        myPubHexLower: String,
        insertOne: suspend (senderHexLower: String, msg: JSONObject) -> Boolean,
    ): PostalImportOutcome {
        return try {
            val text = String(bytes, Charsets.UTF_8)
            val root = JSONObject(text)
            // The result is destructured into sender, recipient and message array. Their format
            // depends on PostalImportExport.
            val (from, to, arr) = PostalImportExport.parsePostalJsonRoot(root)
            if (to != myPubHexLower) return PostalImportOutcome.Empty
            if (from.length != 64) return PostalImportOutcome.Error("Некорректный отправитель")
            var added = 0
            for (i in 0 until arr.length()) {
                // getJSONObject throws on a non-object element, which turns the whole result into
                // Error even though earlier inserts have already happened.
                if (insertOne(from, arr.getJSONObject(i))) added++
            }
            // Counts only the messages for which insertOne returned true, so a package of
            // all-rejected messages gives Empty.
            if (added > 0) PostalImportOutcome.Success(added) else PostalImportOutcome.Empty
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            PostalImportOutcome.Error(e.message ?: e.toString())
        }
    }

    /** Разбирает распакованный `messages.json` потоково через [JsonReader] и вставляет сообщения через [insertOne]. */
    private suspend fun parseInnerMessagesFile(
        innerFile: File,
        fromNorm: String,
        cancelled: () -> Boolean,
        onProgress: (Float) -> Unit,
        insertOne: suspend (senderHexLower: String, msg: JSONObject) -> Boolean,
    ): PostalImportOutcome {
        FileInputStream(innerFile).use { fis ->
            JsonReader(InputStreamReader(fis, Charsets.UTF_8)).use { r ->
                r.beginObject()
                var seen = 0
                var added = 0
                // Only top-level keys named messages are read and all other values are skipped. If
                // there is no such key, added stays 0 and the result is Empty.
                while (r.hasNext()) {
                    if (cancelled()) return PostalImportOutcome.Cancelled
                    val name = r.nextName()
                    if (name != "messages") {
                        r.skipValue()
                        continue
                    }
                    r.beginArray()
                    while (r.hasNext()) {
                        if (cancelled()) return PostalImportOutcome.Cancelled
                        // readPostalItem expects an object, so a non-object array element makes
                        // JsonReader throw, and importFromStream turns that into Error.
                        val msg = readPostalItem(r)
                        seen++
                        if (insertOne(fromNorm, msg)) added++
                        if (seen and 0x3F == 0) onProgress(-1f) // раз в 64 сообщения
                    }
                    r.endArray()
                }
                r.endObject()
                // Returning inside both use blocks closes the reader and the file stream before
                // the finally in importZipFromStoredFile deletes the file.
                return if (added > 0) PostalImportOutcome.Success(added) else PostalImportOutcome.Empty
            }
        }
    }

    /**
     * Flattens one message object into a JSONObject and keeps only scalar fields. Nested objects
     * and arrays fall to the else branch and are dropped.
     */
    private fun readPostalItem(r: JsonReader): JSONObject {
        val o = JSONObject()
        r.beginObject()
        while (r.hasNext()) {
            val k = r.nextName()
            when (r.peek()) {
                JsonToken.STRING -> o.put(k, r.nextString())
                JsonToken.NUMBER -> {
                    // Numbers are read as text so that integers keep full Long precision. For
                    // example, "42" becomes Long 42, while "1.5" and "1e3" fail toLongOrNull and
                    // become Double 1.5 and 1000.0.
                    val s = r.nextString()
                    val lng = s.toLongOrNull()
                    if (lng != null) o.put(k, lng) else o.put(k, s.toDouble())
                }
                JsonToken.BOOLEAN -> o.put(k, r.nextBoolean())
                JsonToken.NULL -> {
                    // The null token has to be consumed so the reader can move on, and
                    // JSONObject.NULL is stored because put with a Kotlin null would remove the
                    // key.
                    r.skipValue()
                    o.put(k, JSONObject.NULL)
                }
                else -> r.skipValue()
            }
        }
        r.endObject()
        return o
    }

    /**
     * 32 KiB buffer shared by all copy, drain and read loops.
     */
    private const val DEFAULT_BUF = 32 * 1024

    /** Проверка сигнатуры zip по уже считанным 4 байтам. */
    private fun isZipMagic(head: ByteArray): Boolean =
        head.size >= 4 &&
        head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte() &&
        (head[2] == 3.toByte() || head[2] == 5.toByte() || head[2] == 7.toByte()) &&
        (head[3] == 4.toByte() || head[3] == 6.toByte() || head[3] == 8.toByte())

    /**
     * Обёртка для локального [File]: на `Dispatchers.IO` открывает поток и вызывает [importFromStream].
     */
    suspend fun importFromFile(
        file: File,
        workDir: File,
        myPubHexLower: String,
        cancelled: () -> Boolean,
        onProgress: (Float) -> Unit,
        insertOne: suspend (senderHexLower: String, msg: JSONObject) -> Boolean,
    ): PostalImportOutcome = withContext(Dispatchers.IO) {
        // The file stream stays open for the whole importFromStream call and is closed once it
        // returns or throws.
        FileInputStream(file).use { fis ->
            importFromStream(fis, workDir, myPubHexLower, cancelled, onProgress, insertOne)
        }
    }
}
