/*
 * Keeps the chunks of inbound encrypted MQTT messages on disk under the cache directory, so a
 * partly received message can be rebuilt later. Each assembly, keyed by sender and message id, has
 * one JSON meta file plus one binary file per chunk index. Callers write the meta, then write
 * chunks, and each chunk write refreshes the meta's updatedAt. loadRecoverableStates rebuilds
 * every live assembly and drops stale ones. enforceDiskBudget removes stale assemblies and then
 * the least recently updated ones until the count and size limits hold.
 */
package ru.lormetor.unlimited.sync

import android.content.Context
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/**
 * Durable on-disk spool for inbound MQTT encrypted chunks assembly.
 * Files are stored under cacheDir/mesh_mqtt_inbound_chunks.
 */
class InboundMqttChunkPersistence(context: Context) {
    /**
     * The directory is created once, when the object is built; the result of mkdirs is ignored.
     */
    private val dir = File(context.cacheDir, "mesh_mqtt_inbound_chunks").apply { mkdirs() }

    /**
     * chunks has one slot per expected chunk index, and a slot is null where that chunk file is
     * absent or empty.
     */
    data class RecoverableChunkState(
        val diskKey: String,
        val from: String,
        val messageId: String,
        val timestamp: Long,
        val nonce: ByteArray,
        val ciphertext: ByteArray,
        val payloadNonce: ByteArray,
        val expectedPayloadSha256Hex: String?,
        val chunks: List<ByteArray?>,
    )

    /**
     * Only the sender is lowercased, so "AbC" with message id "m1" gives "abc_m1".
     */
    fun assemblyKey(from: String, messageId: String): String = "${from.lowercase()}_$messageId"

    private fun metaFile(key: String) = spoolFile("$key.meta.json")
    private fun chunkFile(key: String, idx: Int) = spoolFile("$key.c.$idx.bin")

    /**
     * Resolves the name canonically and throws IllegalArgumentException if it escapes the spool
     * directory, for example a key containing "../". Every meta and chunk path goes through this
     * check.
     */
    private fun spoolFile(name: String): File {
        val f = File(dir, name)
        val base = dir.canonicalPath + File.separator
        require(f.canonicalPath.startsWith(base)) { "Invalid assembly file name" }
        return f
    }

    fun writeMeta(
        key: String,
        from: String,
        messageId: String,
        ts: Long,
        nonce: ByteArray,
        ciphertext: ByteArray,
        payloadNonce: ByteArray,
        totalChunks: Int,
        payloadSha256Hex: String?,
    ) {
        // Byte fields are stored as Base64 with NO_WRAP. pc_sha256 is left out when it is null or
        // blank, and loading reads a missing value as null.
        JSONObject().apply {
            put("from", from)
            put("messageId", messageId)
            put("ts", ts)
            put("nonceB64", Base64.encodeToString(nonce, Base64.NO_WRAP))
            put("ctB64", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            put("pnB64", Base64.encodeToString(payloadNonce, Base64.NO_WRAP))
            put("total", totalChunks)
            put("updatedAt", System.currentTimeMillis())
            if (!payloadSha256Hex.isNullOrBlank()) {
                put("pc_sha256", payloadSha256Hex)
            }
        }.also { metaFile(key).writeText(it.toString()) }
    }

    /**
     * Does nothing when no meta file exists, so chunks written before writeMeta do not refresh any
     * timestamp. Parse and write failures are swallowed.
     */
    fun touchMeta(key: String) {
        val f = metaFile(key)
        if (!f.exists()) return
        runCatching {
            val o = JSONObject(f.readText())
            o.put("updatedAt", System.currentTimeMillis())
            f.writeText(o.toString())
        }
    }

    fun writeChunk(key: String, idx: Int, data: ByteArray) {
        chunkFile(key, idx).writeBytes(data)
        touchMeta(key)
    }

    /**
     * Scans the directory listing and removes the meta file and every file whose name starts with
     * the key's chunk prefix. Individual delete failures are ignored.
     */
    fun deleteAssembly(key: String) {
        dir.listFiles()?.forEach { child ->
            if (child.name == "$key.meta.json" || child.name.startsWith("$key.c.")) {
                runCatching { child.delete() }
            }
        }
    }

    /**
     * Counts every regular file in the spool, including chunk files that have no meta.
     */
    fun diskUsageBytes(): Long = dir.listFiles()?.sumOf { if (it.isFile) it.length() else 0L } ?: 0L

    suspend fun loadRecoverableStates(
        staleAfterMs: Long,
        now: Long = System.currentTimeMillis(),
    ): List<RecoverableChunkState> = withContext(Dispatchers.IO) {
        val out = mutableListOf<RecoverableChunkState>()
        val metas =
            dir.listFiles()?.filter { it.name.endsWith(".meta.json") }.orEmpty()
        for (mf in metas) {
            runCatching {
                val o = JSONObject(mf.readText())
                val updatedAt = o.optLong("updatedAt", 0L)
                val key = mf.name.removeSuffix(".meta.json")
                // A missing updatedAt defaults to 0, which makes the entry stale for any realistic
                // now. Example: now 10000, updatedAt 2000, staleAfterMs 5000 gives 8000 > 5000, so
                // the assembly is deleted.
                if (now - updatedAt > staleAfterMs) {
                    deleteAssembly(key)
                    return@runCatching
                }
                val from = o.getString("from")
                val messageId = o.getString("messageId")
                val ts = o.getLong("ts")
                val nonce = Base64.decode(o.getString("nonceB64"), Base64.NO_WRAP)
                val ct = Base64.decode(o.getString("ctB64"), Base64.NO_WRAP)
                val pn = Base64.decode(o.getString("pnB64"), Base64.NO_WRAP)
                val total = o.getInt("total")
                val expectedPayloadSha256Hex = o.optString("pc_sha256").trim().ifBlank { null }
                // Any exception while parsing, such as a missing field, bad Base64 or a negative
                // total, skips this meta silently and leaves its files on disk.
                val chunks = MutableList<ByteArray?>(total) { null }
                for (i in 0 until total) {
                    val cf = chunkFile(key, i)
                    // Zero-length chunk files count as missing, so the slot stays null.
                    if (cf.exists() && cf.length() > 0L) chunks[i] = cf.readBytes()
                }
                out.add(
                    RecoverableChunkState(
                        diskKey = key,
                        from = from,
                        messageId = messageId,
                        timestamp = ts,
                        nonce = nonce,
                        ciphertext = ct,
                        payloadNonce = pn,
                        expectedPayloadSha256Hex = expectedPayloadSha256Hex,
                        chunks = chunks,
                    ),
                )
            }
        }
        out
    }

    fun enforceDiskBudget(
        maxAssemblies: Int,
        maxTotalBytes: Long,
        staleAfterMs: Long,
        now: Long = System.currentTimeMillis(),
    ) {
        // The first pass removes stale assemblies, so the size pass below only measures survivors.
        val metas = dir.listFiles()?.filter { it.name.endsWith(".meta.json") }.orEmpty()
        for (mf in metas) {
            runCatching {
                val key = mf.name.removeSuffix(".meta.json")
                val o = JSONObject(mf.readText())
                val updatedAt = o.optLong("updatedAt", 0L)
                if (now - updatedAt > staleAfterMs) deleteAssembly(key)
            }
        }

        // An assembly's size is its meta file length plus the lengths of all its chunk files.
        data class Assembly(val key: String, val updated: Long, val bytes: Long)

        val alive = mutableListOf<Assembly>()
        for (mf in dir.listFiles()?.filter { it.name.endsWith(".meta.json") }.orEmpty()) {
            runCatching {
                val key = mf.name.removeSuffix(".meta.json")
                val o = JSONObject(mf.readText())
                // Unlike the stale pass, a missing updatedAt here falls back to the message
                // timestamp for ordering.
                val updated = o.optLong("updatedAt", o.optLong("ts", 0L))
                var bytes = mf.length()
                dir.listFiles()?.forEach { ch ->
                    if (ch.name.startsWith("$key.c.")) bytes += ch.length()
                }
                alive.add(Assembly(key, updated, bytes))
            }
        }

        var totalBytes = alive.sumOf { it.bytes }
        // Evicts the oldest first until both limits hold. Example: three 100-byte assemblies with
        // maxAssemblies 2 and maxTotalBytes 150 lose two of them, leaving one assembly of 100
        // bytes.
        val ordered = alive.sortedBy { it.updated }.toMutableList()
        while ((ordered.size > maxAssemblies || totalBytes > maxTotalBytes) && ordered.isNotEmpty()) {
            val a = ordered.removeAt(0)
            deleteAssembly(a.key)
            totalBytes -= a.bytes
        }
    }
}
