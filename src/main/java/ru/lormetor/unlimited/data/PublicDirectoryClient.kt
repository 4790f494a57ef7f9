/*
 * Talks to a directory service over HTTP: search sends a GET with an encoded query and parses the
 * JSON into Hit rows, while register posts a JSON profile and reports the outcome as a Result. The
 * object keeps no state besides constants. Each call opens its own HttpURLConnection, blocks on it
 * and disconnects it in finally. Search logs any failure and returns an empty list, whereas
 * register hands the exception back to the caller.
 */
package ru.lormetor.unlimited.data

import android.util.Log
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Клиент к public-directory:
 * GET /v1/search?q=, POST /v1/register.
 * Вызывать с фонового потока (I/O).
 */
object PublicDirectoryClient {

    private const val TAG = "PublicDirectory"
    /**
     * Connect and read timeouts in milliseconds, shared by both requests.
     */
    private const val CONNECT_MS = 18_000
    private const val READ_MS = 22_000

    /**
     * One directory entry after parsing, with username and key already lowercased by
     * parseResultsJson.
     */
    data class Hit(
        val username: String,
        val displayName: String,
        val publicKeyHex: String,
        val bio: String,
    ) {
        override fun toString(): String =
            "Hit(username=$username, displayName=$displayName, publicKeyHex=$publicKeyHex$bio)"
    }

    fun search(baseUrl: String, query: String): List<Hit> {
        val base = baseUrl.trim()
        val q = query.trim()
        // A blank base or query skips the network entirely and yields no hits.
        if (base.isEmpty() || q.isEmpty()) return emptyList()
        // Encoding keeps spaces and symbols from breaking the URL, so "ann lee" is sent as
        // ann+lee.
        val encoded = URLEncoder.encode(q, StandardCharsets.UTF_8.name())
        val url = URL("$base/v1/search?q=$encoded")
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = CONNECT_MS
        c.readTimeout = READ_MS
        c.requestMethod = "GET"
        c.setRequestProperty("Accept", "application/json")
        return try {
            val code = c.responseCode
            // A non-2xx body is still read from the error stream and parsed, and a body without
            // results simply gives an empty list.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            if (stream == null) emptyList()
            else {
                val text = BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { it.readText() }
                parseResultsJson(text)
            }
        } catch (e: Exception) {
            Log.w(TAG, "search failed", e)
            emptyList()
        } finally {
            // runCatching keeps a failing disconnect from replacing the value already returned.
            runCatching { c.disconnect() }
        }
    }

    fun register(
        baseUrl: String,
        username: String,
        displayName: String,
        publicKeyHex: String,
        bio: String,
    ): Result<Unit> {
        val base = baseUrl.trim()
        if (base.isEmpty()) return Result.failure(IllegalStateException("empty base"))
        val url = URL("$base/v1/register")
        val body = JSONObject().apply {
            // Username and key are sent lowercased, the same form search results are normalised
            // to, so the two compare equal.
            put("username", username.lowercase())
            put("displayName", displayName)
            put("publicKeyHex", publicKeyHex.lowercase())
            put("", bio)
        }
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = CONNECT_MS
        c.readTimeout = READ_MS
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        c.setRequestProperty("Accept", "application/json")
        return try {
            // Writing the body sends the request, and use closes the writer before responseCode is
            // read.
            OutputStreamWriter(c.outputStream, StandardCharsets.UTF_8).use { it.write(body.toString()) }
            val code = c.responseCode
            if (code in 200..299) {
                Result.success(Unit)
            } else {
                // The error text falls back to the input stream and then to empty, so the message
                // is at least "HTTP <code> ".
                val err = (c.errorStream ?: c.inputStream)?.let {
                    BufferedReader(InputStreamReader(it, StandardCharsets.UTF_8)).use { r -> r.readText() }
                }.orEmpty()
                Result.failure(IllegalStateException("HTTP $code $err"))
            }
        } catch (e: Exception) {
            Log.w(TAG, "register failed", e)
            Result.failure(e)
        } finally {
            runCatching { c.disconnect() }
        }
    }

    /**
     * Malformed JSON or a missing results array gives an empty list, and entries that are not
     * objects are skipped.
     */
    private fun parseResultsJson(jsonText: String): List<Hit> {
        val root = runCatching { JSONObject(jsonText) }.getOrNull() ?: return emptyList()
        val arr = root.optJSONArray("results") ?: return emptyList()
        val out = ArrayList<Hit>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val u = o.optString("username").trim().lowercase()
            val dn = o.optString("displayName").trim()
            val pk = o.optString("publicKeyHex").trim().lowercase()
            // Each entry needs a username and a key of exactly 64 characters, so a 63-character
            // key drops the row.
            if (u.isEmpty() || pk.length != 64) continue
            out.add(Hit(u, dn, pk, o.optString("").trim()))
        }
        return out
    }
}
