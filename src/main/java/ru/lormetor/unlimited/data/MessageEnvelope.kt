/*
 * Converts a chat message (kind, caption, file name, MIME type, attachment bytes, reply target) to
 * a versioned JSON string with short keys, and back again. One writer puts the attachment inside
 * the JSON as base64. The other writes only the metadata and a split flag, so the bytes travel
 * separately and must be passed back to the parser as payloadBytes. Parsing is lenient: a
 * decrypted string that is not valid v2 JSON becomes a TEXT message. Companion helpers sort
 * attachments for inline playback or preview by kind, MIME type and file name.
 */
package ru.lormetor.unlimited.data

import android.util.Base64
import org.json.JSONObject
import java.util.Locale

/** Конверт сообщения внутри зашифрованного тела (v2 JSON). */
data class MessageEnvelope(
    val kind: MessageKind,
    val text: String?,
    val fileName: String?,
    val mime: String?,
    val bytes: ByteArray?,
    val replyToMessageId: String?,
) {
    /**
     * Для больших файлов на v2: метаданные + текст в открытом JSON,
     * основной бинарный payload передаётся отдельно через split-stream.
     */
    fun toClearTextMetaOnly(): String {
        // Blank text, file name and MIME values are left out entirely. The parser maps missing
        // keys back to null, so blank and null come back as the same value.
        val o = JSONObject()
        o.put(KEY_V, ENVELOPE_VERSION)
        o.put(KEY_KIND, toWire(kind))
        if (!text.isNullOrBlank()) o.put(KEY_TEXT, text)
        if (!fileName.isNullOrBlank()) o.put(KEY_FILE_NAME, fileName)
        if (!mime.isNullOrBlank()) o.put(KEY_MIME, mime)
        if (replyToMessageId != null) o.put(KEY_REPLY, replyToMessageId)
        // Only a flag is written here, never the bytes. The receiver must pass the separately sent
        // payload as payloadBytes to fromDecryptedString, or the bytes come back as null.
        if (bytes != null) o.put(KEY_SPLIT_PAYLOAD, 1)
        return o.toString()
    }

    /** Открытая строка конверта, вложение кладётся в base64. */
    fun toClearTextForWire(): String {
        val o = JSONObject()
        o.put(KEY_V, ENVELOPE_VERSION)
        o.put(KEY_KIND, toWire(kind))
        if (!text.isNullOrBlank()) o.put(KEY_TEXT, text)
        if (!fileName.isNullOrBlank()) o.put(KEY_FILE_NAME, fileName)
        if (!mime.isNullOrBlank()) o.put(KEY_MIME, mime)
        if (replyToMessageId != null) o.put(KEY_REPLY, replyToMessageId)
        // NO_WRAP keeps the base64 on one line, and parseV2WireJson decodes with the same flag.
        if (bytes != null) o.put(KEY_DATA_B64, Base64.encodeToString(bytes, Base64.NO_WRAP))
        return o.toString()
    }

    // Массив сравнивается по содержимому, а не по ссылке.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MessageEnvelope) return false
        if (kind != other.kind) return false
        if (text != other.text) return false
        if (fileName != other.fileName) return false
        if (mime != other.mime) return false
        if (replyToMessageId != other.replyToMessageId) return false
        if (bytes != null) {
            if (other.bytes == null) return false
            if (!bytes.contentEquals(other.bytes)) return false
        } else if (other.bytes != null) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = kind.hashCode()
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (fileName?.hashCode() ?: 0)
        result = 31 * result + (mime?.hashCode() ?: 0)
        // contentHashCode keeps the hash consistent with the content-based equals: equal arrays
        // held in different instances give the same hash.
        result = 31 * result + (bytes?.contentHashCode() ?: 0)
        result = 31 * result + (replyToMessageId?.hashCode() ?: 0)
        return result
    }

    companion object {
        const val ENVELOPE_VERSION = 2

        /**
         * 32 * 1024 * 1024 = 33,554,432 bytes.
         */
        const val MAX_ATTACHMENT_BYTES: Int = 32 * 1024 * 1024 // 32 МБ

        /** Верхняя граница длины base64 в одном пакете. */
        private const val MAX_B64_CHARS: Int = 6_400_000

        private const val WIRE_PARSE_ERROR_HINT = "Не удалось прочитать сообщение (формат повреждён или устарел)."

        /**
         * These single-letter keys are the wire format, so renaming any of them stops both sides
         * from reading each other's messages.
         */
        private const val KEY_V = "v"
        private const val KEY_KIND = "k"
        private const val KEY_TEXT = "t"
        private const val KEY_FILE_NAME = "n"
        private const val KEY_MIME = "m"
        private const val KEY_DATA_B64 = "d"
        private const val KEY_REPLY = "r"
        private const val KEY_SPLIT_PAYLOAD = "spl"

        fun plainText(body: String, replyToId: String? = null) = MessageEnvelope(
            MessageKind.TEXT,
            body,
            null,
            null,
            null,
            replyToId,
        )

        fun attachment(
            kind: MessageKind,
            mime: String,
            fileName: String,
            bytes: ByteArray,
            caption: String?,
            replyToId: String?,
        ): MessageEnvelope {
            // The limit is checked only when an envelope is created, never while parsing. Integer
            // division rounds the reported size down. For example, 34,000,000 bytes is over
            // 33,554,432, yet 34,000,000 / 1024 / 1024 = 32, so the message reads "32 МБ; максимум
            // 32 МБ".
            require(bytes.size <= MAX_ATTACHMENT_BYTES) {
                "Файл слишком большой (${bytes.size / 1024 / 1024} МБ); максимум ${MAX_ATTACHMENT_BYTES / 1024 / 1024} МБ"
            }
            return MessageEnvelope(
                kind = kind,
                text = caption,
                fileName = fileName,
                mime = mime,
                bytes = bytes,
                replyToMessageId = replyToId,
            )
        }

        fun fromDecryptedString(decryptedUtf8: String, payloadBytes: ByteArray? = null): MessageEnvelope {
            // The trimmed copy is used only to detect JSON; the fallbacks return the original
            // untrimmed string.
            val s = decryptedUtf8.trim()
            if (s.startsWith("{")) {
                // Any failure, such as malformed JSON or a version mismatch, becomes null and
                // falls through to showing the string as text.
                val parsed = runCatching { parseV2WireJson(s, payloadBytes) }.getOrNull()
                if (parsed != null) {
                    return parsed
                }
                // Слишком длинный неразобранный JSON не показываем в чате как текст.
                if (s.length <= 24_000) {
                    return MessageEnvelope(MessageKind.TEXT, decryptedUtf8, null, null, null, null)
                }
                return MessageEnvelope(MessageKind.TEXT, WIRE_PARSE_ERROR_HINT, null, null, null, null)
            }
            return MessageEnvelope(MessageKind.TEXT, decryptedUtf8, null, null, null, null)
        }

        /** Строит конверт из уже расшифрованного JSON (v2). */
        private fun parseV2WireJson(s: String, payloadBytes: ByteArray?): MessageEnvelope {
            val o = JSONObject(s)
            // optInt returns 0 when "v" is missing, so an envelope without a version or with
            // another version throws here and the caller treats it as unreadable.
            require(o.optInt(KEY_V) == ENVELOPE_VERSION)
            // An unknown kind string falls back to TEXT instead of failing, so its metadata and
            // bytes are still kept.
            val kind = when (o.optString(KEY_KIND)) {
                "txt" -> MessageKind.TEXT
                "img" -> MessageKind.IMAGE
                "file" -> MessageKind.FILE
                "vnote" -> MessageKind.VIDEO_NOTE
                else -> MessageKind.TEXT
            }
            val b64 = o.optString(KEY_DATA_B64, "")
            val useSplitPayload = o.optInt(KEY_SPLIT_PAYLOAD, 0) == 1
            // The split flag wins over any inline "d" value. Base64 that is too long or fails to
            // decode gives null bytes, but the metadata is still returned. 6,400,000 base64 chars
            // decode to at most 4,800,000 bytes, far below MAX_ATTACHMENT_BYTES.
            val bytes = when {
                useSplitPayload -> payloadBytes
                b64.isEmpty() -> null
                b64.length > MAX_B64_CHARS -> null
                else -> runCatching {
                    Base64.decode(b64, Base64.NO_WRAP)
                }.getOrNull()
            }
            return MessageEnvelope(
                kind = kind,
                text = o.optString(KEY_TEXT).takeIf { it.isNotBlank() },
                fileName = o.optString(KEY_FILE_NAME).takeIf { it.isNotBlank() },
                mime = o.optString(KEY_MIME).takeIf { it.isNotBlank() },
                bytes = bytes,
                replyToMessageId = o.optString(KEY_REPLY).takeIf { it.isNotBlank() },
            )
        }

        /**
         * This when has no else branch, so adding a MessageKind member will not compile until it
         * gets a wire string here. parseV2WireJson also needs the new string, or such messages
         * will be read as TEXT.
         */
        private fun toWire(kind: MessageKind) = when (kind) {
            MessageKind.TEXT -> "txt"
            MessageKind.IMAGE -> "img"
            MessageKind.FILE -> "file"
            MessageKind.VIDEO_NOTE -> "vnote"
        }

        /** Видеокружок: тип VIDEO_NOTE либо видео с пометкой кружка в имени файла. */
        fun isVideoNote(kind: MessageKind, mime: String?, fileName: String?): Boolean {
            if (kind == MessageKind.VIDEO_NOTE) return true
            // The file-name check applies only to video MIME types. For example, "video/mp4" with
            // "VNote_1.mp4" lowercases to a name containing "vnote" and returns true.
            if (mime?.startsWith("video/") != true) return false
            val n = fileName?.lowercase(Locale.ROOT) ?: ""
            return n.contains("videonote") || n.contains("vnote")
        }

        /**
         * Applies only to the FILE kind. The file name must start with "voice_" (any case), or the
         * MIME type must be one of four AMR/3GP types, compared in lowercase.
         */
        fun looksLikeVoice(mime: String?, fileName: String?, kind: MessageKind): Boolean =
            kind == MessageKind.FILE && (
                (fileName?.lowercase(Locale.ROOT)?.startsWith("voice_") == true) ||
                    (mime?.lowercase(Locale.ROOT) ?: "") in setOf("audio/amr", "audio/amr-wb", "audio/3gpp", "audio/3gp")
                )

        /** Файл с аудио-MIME, который можно проиграть прямо в чате. */
        fun looksLikeInlinePlayableAudio(mime: String?, kind: MessageKind): Boolean =
            kind == MessageKind.FILE && (mime?.startsWith("audio/") == true)

        /**
         * This MIME prefix check is case-sensitive, unlike looksLikeInlinePdf, which ignores case.
         */
        fun looksLikeInlinePlayableVideo(mime: String?, kind: MessageKind): Boolean =
            kind == MessageKind.FILE && (mime?.startsWith("video/") == true)

        /**
         * Either the MIME type or the ".pdf" extension is enough, and both checks ignore case.
         */
        fun looksLikeInlinePdf(mime: String?, fileName: String?, kind: MessageKind): Boolean =
            kind == MessageKind.FILE && (
                mime?.equals("application/pdf", true) == true ||
                    fileName?.endsWith(".pdf", true) == true
                )
    }
}
