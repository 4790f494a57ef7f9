/*
 * Converts a group message's inner encrypted layer to a JSON string with Base64 fields, and parses
 * it back. packInnerLayer writes the keys gv, gid, gn and gc, plus gpn and gpc when a payload is
 * present. unpackInnerLayer reverses this and returns null instead of throwing when the input is
 * malformed.
 */
package ru.lormetor.unlimited.data

import android.util.Base64
import org.json.JSONException
import org.json.JSONObject

object GroupWireCodec {
    /** Версия формата внутреннего группового слоя (ключ "gv"). */
    const val GV = 1

    data class InnerLayer(
        val groupId: String,
        val innerNonce: ByteArray,
        val innerCipher: ByteArray,
        val innerPayloadNonce: ByteArray?,
        val innerPayloadCipher: ByteArray?,
    )

    @Throws(JSONException::class)
    fun packInnerLayer(
        groupId: String,
        innerNonce: ByteArray,
        innerCipher: ByteArray,
        innerPayloadNonce: ByteArray?,
        innerPayloadCipher: ByteArray?,
    ): String {
        val o = JSONObject()
        o.put("gv", GV)
        o.put("gid", groupId)
        o.put("gn", Base64.encodeToString(innerNonce, Base64.NO_WRAP))
        o.put("gc", Base64.encodeToString(innerCipher, Base64.NO_WRAP))
        /**
         * The payload pair is written only when both parts are non-null; if either one is null,
         * neither key appears.
         */
        if (innerPayloadNonce != null && innerPayloadCipher != null) {
            o.put("gpn", Base64.encodeToString(innerPayloadNonce, Base64.NO_WRAP))
            o.put("gpc", Base64.encodeToString(innerPayloadCipher, Base64.NO_WRAP))
        }
        return o.toString()
    }

    fun unpackInnerLayer(jsonText: String, expectedGroupId: String): InnerLayer? {
        val root = runCatching { JSONObject(jsonText) }.getOrNull() ?: return null
        // A missing "gv" reads as 0, which never equals GV, so JSON without a version is rejected.
        if (root.optInt("gv", 0) != GV) return null
        val gid = root.optString("gid").trim().lowercase()
        // Only the stored id is trimmed and lowercased, so expectedGroupId must already be in that
        // form to match.
        if (gid != expectedGroupId) return null
        // A missing key makes getString throw and invalid Base64 makes decode throw; both end in
        // null here.
        val n = runCatching { Base64.decode(root.getString("gn"), Base64.NO_WRAP) }.getOrNull() ?: return null
        val c = runCatching { Base64.decode(root.getString("gc"), Base64.NO_WRAP) }.getOrNull() ?: return null
        val ipNraw = root.optString("gpn").takeIf { it.isNotBlank() }
        val ipCraw = root.optString("gpc").takeIf { it.isNotBlank() }
        // Unlike gn and gc, an undecodable payload field becomes null without rejecting the layer,
        // so ipN and ipC can be null independently.
        val ipN = ipNraw?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }
        val ipC = ipCraw?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }
        return InnerLayer(gid, n, c, ipN, ipC)
    }
}
