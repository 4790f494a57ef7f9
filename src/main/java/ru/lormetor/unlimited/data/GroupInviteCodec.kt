package ru.lormetor.unlimited.data

import android.net.Uri
import android.util.Base64
import org.json.JSONObject

object GroupInviteCodec {
    const val INVITE_SCHEME = "meshgroup"
    const val INVITE_HOST_JOIN = "join"
    const val QUERY_D = "d"

    private const val INVITE_VERSION = 1

    data class InvitePayload(
        val v: Int,
        val groupId: String,
        val inviteToken: String,
        val symKey: ByteArray,
        val title: String,
        val isChannel: Boolean,
        val ownerPubHex: String,
        val tags: String,
    )

    fun buildInviteUri(payload: InvitePayload): Uri {
        val json = JSONObject().apply {
            put("v", INVITE_VERSION)
            put("gid", payload.groupId)
            put("tok", payload.inviteToken)
            put("k", Base64.encodeToString(payload.symKey, Base64.NO_WRAP))
            put("t", payload.title)
            put("ch", if (payload.isChannel) 1 else 0)
            put("own", payload.ownerPubHex)
            put("tags", payload.tags)
        }
        val raw = json.toString().encodeToByteArray()
        /**
         * Leaving out padding and line breaks keeps the value usable in a URL, and parseInviteUri
         * must decode with these same flags.
         */
        val encoded = Base64.encodeToString(raw, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return Uri.Builder()
            .scheme(INVITE_SCHEME)
            .authority(INVITE_HOST_JOIN)
            .appendQueryParameter(QUERY_D, encoded)
            .build()
    }

    fun parseInviteUri(uri: Uri?): InvitePayload? {
        if (uri == null) return null
        if (!uri.scheme.equals(INVITE_SCHEME, ignoreCase = true)) return null
        if (!uri.host.equals(INVITE_HOST_JOIN, ignoreCase = true)) return null
        val d = uri.getQueryParameter(QUERY_D)?.trim()
        if (d.isNullOrBlank()) return null
        val raw = runCatching { Base64.decode(d, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }.getOrNull()
            ?: return null
        val json = runCatching { JSONObject(raw.decodeToString()) }.getOrNull() ?: return null
        // A missing v reads as 0 and is rejected like any other version.
        if (json.optInt("v", 0) != INVITE_VERSION) return null
        val gid = json.optString("gid").trim().lowercase()
        // The id is lowercased first, so "Group:abc" is accepted and kept as "group:abc".
        if (!gid.startsWith(GROUP_PREFIX)) return null
        val tok = json.optString("tok").trim()
        if (tok.isEmpty()) return null
        // getString throws when k is absent, and runCatching turns that into null. The key must
        // also decode to exactly 32 bytes.
        val keyB = runCatching { Base64.decode(json.getString("k"), Base64.NO_WRAP) }.getOrNull() ?: return null
        if (keyB.size != 32) return null
        val title = json.optString("t").trim().ifEmpty { "Группа" }
        val isChannel = json.optInt("ch", 0) != 0
        val own = json.optString("own").trim().lowercase()
        // Only the length is checked, not whether the characters are hex.
        if (own.length != 64) return null
        val tags = json.optString("tags").trim()
        return InvitePayload(
            v = INVITE_VERSION,
            groupId = gid,
            inviteToken = tok,
            symKey = keyB,
            title = title,
            isChannel = isChannel,
            ownerPubHex = own,
            tags = tags,
        )
    }

    private const val GROUP_PREFIX = "group:"
}
