/*
 * Queries a room catalog service over HTTP and parses its search results, and publishes or
 * withdraws a group listing. `search` builds a GET URL, reads the reply and hands it to
 * `parseSearchJson`, returning an empty list on any failure. `publish` and `unpublish` build a
 * JSON body and share `postJson`, which reports the outcome as a `Result`. Each call opens and
 * disconnects its own connection, and no state is kept between calls. Group ids are lowercased
 * both when sent and when read back.
 */
package ru.lormetor.unlimited.data

import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object RoomCatalogClient {
    private const val TAG = "RoomCatalog"
    private const val CONNECT_MS = 18_000
    private const val READ_MS = 22_000

    /**
     * Built only by `parseSearchJson`, so `groupId` is lowercase and starts with "group:", and
     * `inviteUri` is non-empty.
     */
    data class Hit(
        val groupId: String,
        val title: String,
        val description: String,
        val tags: String,
        val isChannel: Boolean,
        val inviteUri: String,
    )

    fun search(baseUrl: String, query: String): List<Hit> {
        /**
         * Trailing slashes are trimmed so the appended path never doubles them: "base//" becomes
         * "base".
         */
        val base = baseUrl.trim().trimEnd('/')
        val q = query.trim()
        /**
         * A blank query returns no results without any network call.
         */
        if (base.isEmpty() || q.isEmpty()) return emptyList()
        /**
         * The query is URL-encoded as UTF-8, so "two words" is sent as "two+words".
         */
        val u = URL("$base/v1/rooms/search?q=${URLEncoder.encode(q, StandardCharsets.UTF_8.name())}")
        val conn = u.openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_MS
        conn.readTimeout = READ_MS
        conn.requestMethod = "GET"
        conn.setRequestProperty("Accept", "application/json")
        return try {
            val code = conn.responseCode
            // A non-2xx body is still parsed, and an error reply without a "results" array yields
            // an empty list.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // A null stream returns from inside `try`, so `finally` still disconnects.
            val body = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() } ?: return emptyList()
            parseSearchJson(body)
        } catch (e: Exception) {
            // All failures collapse to an empty list, so callers cannot tell an error from no
            // matches.
            Log.w(TAG, "search failed", e)
            emptyList()
        } finally {
            conn.disconnect()
        }
    }

    fun publish(
        baseUrl: String,
        groupId: String,
        title: String,
        description: String,
        tags: String,
        isChannel: Boolean,
        inviteUri: String,
    ): Result<Unit> {
        val base = baseUrl.trim().trimEnd('/')
        if (base.isEmpty()) return Result.failure(IllegalStateException("empty base"))
        val u = URL("$base/v1/rooms/publish")
        val body = JSONObject().apply {
            // Lowercased to match the lowercasing applied to search results.
            put("groupId", groupId.lowercase())
            put("title", title)
            put("description", description)
            put("tags", tags)
            put("isChannel", isChannel)
            put("inviteUri", inviteUri)
        }
        return postJson(u, body)
    }

    fun unpublish(baseUrl: String, groupId: String): Result<Unit> {
        val base = baseUrl.trim().trimEnd('/')
        if (base.isEmpty()) return Result.failure(IllegalStateException("empty base"))
        val u = URL("$base/v1/rooms/unpublish")
        val body = JSONObject().apply { put("groupId", groupId.lowercase()) }
        return postJson(u, body)
    }

    private fun postJson(u: URL, body: JSONObject): Result<Unit> {
        val conn = u.openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_MS
        conn.readTimeout = READ_MS
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("Accept", "application/json")
        return try {
            // The body is written before `responseCode` is read, because reading the code sends
            // the request.
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { w -> w.write(body.toString()) }
            val code = conn.responseCode
            if (code in 200..299) {
                Result.success(Unit)
            } else {
                val err = (conn.errorStream ?: conn.inputStream)?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }
                // A 404 gets its own exception type, so callers can tell it apart from other HTTP
                // errors.
                if (code == 404) Result.failure(RoomCatalogHubUnsupportedException()) else {
                    Result.failure(IllegalStateException("HTTP $code ${err.orEmpty()}"))
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "post failed", e)
            // Exceptions are returned inside the `Result` rather than thrown.
            Result.failure(e)
        } finally {
            conn.disconnect()
        }
    }

    private fun parseSearchJson(jsonText: String): List<Hit> {
        // Malformed JSON yields an empty list instead of an exception.
        val root = runCatching { JSONObject(jsonText) }.getOrNull() ?: return emptyList()
        val arr = root.optJSONArray("results") ?: return emptyList()
        val out = ArrayList<Hit>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val gid = o.optString("groupId").trim().lowercase()
            val invite = o.optString("inviteUri").trim()
            // "Group:ABC" is normalised to "group:abc" and kept, while ids without that prefix or
            // entries without an invite are dropped.
            if (gid.isEmpty() || !gid.startsWith("group:") || invite.isEmpty()) continue
            out.add(
                Hit(
                    groupId = gid,
                    title = o.optString("title").trim(),
                    description = o.optString("description").trim(),
                    tags = o.optString("tags").trim(),
                    isChannel = o.optBoolean("isChannel", false),
                    inviteUri = invite,
                ),
            )
        }
        return out
    }
}
