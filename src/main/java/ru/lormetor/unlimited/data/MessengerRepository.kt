package ru.lormetor.unlimited.data

import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.SecretKey
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.crypto.IdentityBackupCodec
import ru.lormetor.unlimited.crypto.IdentityRotationStore
import ru.lormetor.unlimited.crypto.IdentityStore
import ru.lormetor.unlimited.crypto.MessageCipher
import ru.lormetor.unlimited.crypto.hexToBytes
import ru.lormetor.unlimited.crypto.sha256Hex
import ru.lormetor.unlimited.online.OnlineMqttRelay
import ru.lormetor.unlimited.sync.InboundMqttChunkPersistence
import ru.lormetor.unlimited.sync.MessagingForegroundService

/**
 * The one repository of the app, made by [ru.lormetor.unlimited.MeshApp]: storage, identity, the
 * online relay and settings. The work stands in the data package's extensions and helper classes;
 * the members here join them.
 */
class MessengerRepository(val app: Application) {
    val db: AppDatabase = AppDatabase.build(app)
    val identity: IdentityStore = IdentityStore.create(app)
    val rotationStore: IdentityRotationStore = IdentityRotationStore.create(app)
    val prefs: SharedPreferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val crypto = MessageCipher
    /**
     * With SupervisorJob, one failed launched job does not cancel the others.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val mqtt = OnlineMqttRelay(appScope) { json -> WirePayloadIngester(this, json).ingest() }
    private val inboundChunks = InboundMqttChunkPersistence(app)
    private val chunkAssembly = Mutex()
    private val drainMutex = Mutex()
    private val publishRetries = AtomicLong()

    @Volatile private var lastMqttError: Pair<Long, String>? = null

    /** Called with (peer, message id) for each message that arrives online. */
    @Volatile var onInboundCipherMessageListener: ((peerHex: String, messageId: String) -> Unit)? = null

    /**
     * Null when no chunked online publish is in progress.
     */
    val mqttOutboundChunkProgressFlow = MutableStateFlow<MqttOutboundChunkProgress?>(null)

    companion object {
        private const val PREFS = "mesh_settings"
        private const val GROUP_PREFIX = "group:"
        // Payloads above this (64 KiB) are published in chunks.
        private const val CHUNK_THRESHOLD = 65536
        // Chunk size: 384 KiB.
        private const val CHUNK_BYTES = 393216
        // 2 days = 172,800,000 ms.
        private const val CHUNK_STALE_MS = 2L * 24 * 60 * 60 * 1000
        // 30 days = 2,592,000,000 ms.
        private const val ROTATION_FALLBACK_MS = 30L * 24 * 60 * 60 * 1000
        private const val ATTACH_DIR = "mesh_attachments"
        private const val SPLIT_DIR = "mesh_msg_split_payload"
        private const val CIPHER_DIR = "mesh_msg_cipher_blob"

        /** Keys and group ids are compared trimmed and in lowercase. */
        fun normPub(hex: String): String = hex.trim().lowercase(Locale.ROOT)

        // The prefix is tested after normPub, so "Group:" also counts.
        fun isGroupPeer(peer: String): Boolean = normPub(peer).startsWith(GROUP_PREFIX)
    }

    data class GlobalSearchHit(
        val peerHex: String,
        val peerTitle: String,
        val messageId: String,
        val timestampMs: Long,
        val snippet: String,
    )

    data class SubscriptionSearchHit(val publicKeyHex: String, val displayName: String, val tags: String)

    data class CatalogSearchHit(val username: String, val displayName: String, val publicKeyHex: String, val bio: String)

    data class RoomCatalogSearchHit(
        val groupId: String,
        val title: String,
        val description: String,
        val tags: String,
        val isChannel: Boolean,
        val inviteUri: String,
    )

    data class StorageUsage(val attachmentsBytes: Long, val cacheBytes: Long, val totalBytes: Long)

    enum class PhotoSendQuality(val maxSide: Int, val jpegQuality: Int) {
        COMPACT(1280, 70),
        BALANCED(1920, 82),
        HIGH(2560, 90),
    }

    sealed class PostalShareExport {
        data class AsJson(val json: String) : PostalShareExport()
        data class AsZipFile(val file: File) : PostalShareExport()
    }

    data class MqttOutboundChunkProgress(val peer: String, val messageId: String, val current: Int, val total: Int)

    // region Settings

    private val myPubLower: String get() = identity.publicKeyHex.trim().lowercase(Locale.ROOT)

    var themeModeKey: String
        get() = prefs.getString("theme_mode", "system") ?: "system"
        set(v) = prefs.edit().putString("theme_mode", v).apply()

    var notificationsEnabled: Boolean
        get() = prefs.getBoolean("notif_enabled", true)
        set(v) = prefs.edit().putBoolean("notif_enabled", v).apply()

    var notificationSound: Boolean
        get() = prefs.getBoolean("notif_sound", true)
        set(v) = prefs.edit().putBoolean("notif_sound", v).apply()

    /** Whether the user left the BLE relay on; it starts again with the app. */
    var bleRelayEnabled: Boolean
        get() = prefs.getBoolean("ble_relay_enabled", false)
        set(v) = prefs.edit().putBoolean("ble_relay_enabled", v).apply()

    /** The MQTT broker; by default the relay's own host and port. */
    var mqttBrokerHost: String
        get() = prefs.getString("mqtt_host", null) ?: OnlineMqttRelay.BROKER_HOST
        set(v) = prefs.edit().putString("mqtt_host", v).apply()

    var mqttBrokerPort: Int
        get() = prefs.getInt("mqtt_port", OnlineMqttRelay.BROKER_TLS_PORT)
        set(v) = prefs.edit().putInt("mqtt_port", v).apply()

    val defaultPublicCatalogHubUrl: String
        get() = app.getString(R.string.default_public_catalog_hub_url)

    /** The hub the user entered; blank means the default. */
    var publicCatalogHubUrl: String
        get() = prefs.getString("catalog_hub_url", "") ?: ""
        set(v) = prefs.edit().putString("catalog_hub_url", v.trim()).apply()

    val publicCatalogHubBaseUrlEffective: String
        get() = publicCatalogHubUrl.ifBlank { defaultPublicCatalogHubUrl }

    var publicCatalogOptIn: Boolean
        get() = prefs.getBoolean("catalog_opt_in", false)
        set(v) = prefs.edit().putBoolean("catalog_opt_in", v).apply()

    var publicCatalogOnboardingDone: Boolean
        get() = prefs.getBoolean("catalog_onboarding_done", false)
        set(v) = prefs.edit().putBoolean("catalog_onboarding_done", v).apply()

    /** The sideload update manifest URL set for this install; blank falls back to the resource. */
    var remoteUpdateManifestUrlFromHub: String
        get() = prefs.getString("remote_update_manifest_url", "") ?: ""
        set(v) = prefs.edit().putString("remote_update_manifest_url", v.trim()).apply()

    fun photoSendQuality(): PhotoSendQuality =
        runCatching { PhotoSendQuality.valueOf(prefs.getString("photo_quality", null) ?: "") }
            .getOrDefault(PhotoSendQuality.BALANCED)

    fun setPhotoSendQuality(q: PhotoSendQuality) {
        prefs.edit().putString("photo_quality", q.name).apply()
    }

    fun chatDraft(peer: String): String = prefs.getString("draft_" + normPub(peer), "") ?: ""

    suspend fun setChatDraft(peer: String, draft: String) {
        prefs.edit().putString("draft_" + normPub(peer), draft).apply()
    }

    // endregion

    // region Bootstrap and maintenance

    /** Makes the identity on first start, opens (and migrates) the database, requeues stuck sends. */
    suspend fun bootstrapIfNeeded() = withContext(Dispatchers.IO) {
        // A key pair is made only on first start; later starts keep the stored identity.
        if (!identity.hasIdentity()) {
            val (priv, pub) = crypto.newIdentityKeyPair()
            identity.saveIdentity(priv, pub)
        }
        // Opening the writable database runs any migration before the first query.
        db.openHelper.writableDatabase
        db.messages().resetStaleMqttSendingChannels()
        Unit
    }

    /** Drops decrypted attachment copies whose message is gone. */
    suspend fun maintenancePruneIncomingAttachmentFiles() {
        val root = File(app.cacheDir, ATTACH_DIR)
        for (dir in root.listFiles().orEmpty()) {
            // Each directory is named after a message id.
            if (!db.messages().existsById(dir.name)) dir.deleteRecursively()
        }
    }

    /** Imports again the BLE packages a killed process left in the cache; ids already stored are skipped. */
    suspend fun reconcileBleReloadByMessageId() {
        for (f in app.cacheDir.listFiles { f -> f.name.startsWith("ble_mesh_") }.orEmpty()) {
            // The temp file is deleted whether the import worked or not, so a broken package is
            // not retried forever.
            runCatching { importPostalFromBleTempFile(f, {}, { false }) }
            f.delete()
        }
    }

    /** Keeps the inbound chunk spool within its budget and drops stale assemblies. */
    fun maintenanceApplyRetention() {
        inboundChunks.enforceDiskBudget(maxAssemblies = 32, maxTotalBytes = 256L * 1024 * 1024, staleAfterMs = CHUNK_STALE_MS)
    }

    /** Clears the payload columns of messages whose payload file is gone from disk. */
    suspend fun maintenanceKeepMediaMetaSync() {
        for (c in db.contacts().listAll()) {
            for (ref in db.messages().listStorageRefsForPeer(c.publicKeyHex)) {
                val rel = ref.payloadBlobPath?.takeIf { it.isNotBlank() } ?: continue
                // Only the columns are cleared; the message row and its text stay.
                if (!File(databasesParentDir(), rel).exists()) db.messages().clearPayloadStorageColumnsForId(ref.id)
            }
        }
    }

    /** Sends the invite link by direct message to each member of an own group who has not had it. */
    suspend fun maintenanceReconcileGroupDmInvites() {
        val self = myPubLower
        for (c in db.contacts().listAll()) {
            if (!isGroupPeer(c.publicKeyHex) || !groupSelfCanManage(c.publicKeyHex)) continue
            val invite = buildGroupInviteUri(c.publicKeyHex)?.toString() ?: continue
            for (member in db.groupChat().memberPubHexes(c.publicKeyHex)) {
                // One flag per group and member. It is set only after a successful send, so failed
                // or skipped members are tried again on the next call.
                val key = "invite_sent_${c.publicKeyHex}_$member"
                if (member == self || prefs.getBoolean(key, false)) continue
                // A blocked member gets no invite, and its flag stays unset, so unblocking later
                // lets the invite go out.
                if (db.contacts().getByHex(member)?.blocked == true) continue
                runCatching { sendMessage(member, invite, replyTo = null) }
                    .onSuccess { prefs.edit().putBoolean(key, true).apply() }
            }
        }
    }

    // endregion

    // region Identity and keys

    suspend fun chatKey(peer: String): SecretKey =
        chatKeyForSelf(peer, identity.getPrivateKeyHex(), myPubLower)

    /**
     * Both keys are normalized, so case or surrounding spaces do not change the derived key.
     */
    suspend fun chatKeyForSelf(peer: String, privateHex: String, publicHex: String): SecretKey =
        crypto.agreeChatKey(privateHex, normPub(publicHex), normPub(peer))

    suspend fun groupAesKey(symKey: ByteArray): SecretKey = crypto.aesKey(symKey)

    /**
     * The first 32 hex digits (128 bits) of SHA-256 over the key bytes.
     */
    suspend fun fingerprintForPublicKeyHex(hex: String): String = sha256Hex(hexToBytes(normPub(hex))).take(32)

    /**
     * Example: "ab12cd34…" becomes "AB12 CD34 …", eight blocks for a 32-digit fingerprint.
     */
    suspend fun formatFingerprintBlocks(fp: String): String = fp.uppercase(Locale.ROOT).chunked(4).joinToString(" ")

    suspend fun myFingerprint(): String = formatFingerprintBlocks(fingerprintForPublicKeyHex(myPubLower))

    /** A new key pair; the old one stays usable for decryption for 30 days. */
    suspend fun commitKeyRotation() {
        // The old pair is saved with its expiry before the new one replaces it. Messages sent to
        // the old key stay decryptable for 30 days.
        val oldPriv = identity.getPrivateKeyHex()
        val oldPub = myPubLower
        rotationStore.putPreviousIdentity(oldPriv, oldPub, System.currentTimeMillis() + ROTATION_FALLBACK_MS)
        val (priv, pub) = crypto.newIdentityKeyPair()
        identity.saveIdentity(priv, pub)
        // A live connection is rebuilt so it runs under the new key; offline nothing is started.
        if (mqtt.isConnected) {
            disconnectOnlineMessaging(sendDisconnect = true)
            connectOnlineMessaging()
        }
    }

    suspend fun exportIdentityEncryptedJson(password: String): String =
        IdentityBackupCodec.exportEncryptedJson(myPubLower, identity.getPrivateKeyHex(), password)

    // endregion

    // region Contacts and trust

    suspend fun addContact(publicKeyHex: String, displayName: String, markVerifiedFromTofuQr: Boolean) =
        addContactInternal(publicKeyHex, displayName, markVerifiedFromTofuQr)

    suspend fun setContactIdentityVerified(publicKeyHex: String, verified: Boolean) =
        setContactIdentityVerifiedBody(publicKeyHex, verified)

    suspend fun appendPeerKeyRotationNotice(peerHex: String, detail: String) =
        appendPeerKeyRotationNoticeInternal(peerHex, detail)

    suspend fun insertTrustLedgerRow(peerHex: String, kind: String, fingerprintHex: String, detail: String?) {
        db.contactTrustLedger().insert(
            ContactTrustLedgerEntity(
                peerPublicKeyHex = normPub(peerHex),
                kind = kind,
                fingerprintHex = fingerprintHex,
                detail = detail,
                createdAt = System.currentTimeMillis(),
            ),
        )
    }

    /** A notice shown in the chat; it stays on this device (incoming, already "read" for receipts). */
    suspend fun insertLocalTrustNotice(peerHex: String, body: String) {
        val peer = normPub(peerHex)
        // The notice is encrypted with the peer's chat key so it decrypts like any other message.
        // readReceiptSentAt is set at insert, so no receipt is pending for it.
        val (nonce, ct) = crypto.encrypt(MessageEnvelope.plainText(body).toClearTextForWire(), chatKey(peer))
        val now = System.currentTimeMillis()
        db.messages().insert(
            MessageEntity(
                id = UUID.randomUUID().toString(),
                peerPublicKeyHex = peer,
                nonce = nonce,
                ciphertext = ct,
                timestamp = now,
                outgoing = false,
                channel = "notice",
                readReceiptSentAt = now,
            ),
        )
    }

    suspend fun renameContact(publicKeyHex: String, newDisplayName: String) =
        MessengerRepositoryRenameContact(publicKeyHex, this, newDisplayName).execute()

    suspend fun setPeerSubscriptionTags(peerHex: String, tags: String) =
        SetPeerSubscriptionTagsAction(this, peerHex, tags).execute()

    suspend fun setContactNotificationStyle(peerHex: String, hidePreview: Boolean, silent: Boolean) =
        db.contacts().setNotifStyle(normPub(peerHex), hidePreview, silent)

    suspend fun canSelfPostInChat(peerHex: String): Boolean = canSelfPostInChatInternal(peerHex)

    /** Throws with the text to show when this chat can't be written to. */
    suspend fun ensurePeerSendAllowed(peerNorm: String) {
        val c = db.contacts().getByHex(normPub(peerNorm))
        if (c?.blocked == true) throw IllegalStateException(app.getString(R.string.chat_blocked_banner))
        if (isGroupPeer(peerNorm) && !groupSelfCanPost(peerNorm)) {
            throw IllegalStateException(app.getString(R.string.group_send_not_allowed))
        }
    }

    /** Removes a chat: a group is left, a direct chat loses its history and its contact. */
    suspend fun deleteContact(peerHex: String) {
        val peer = normPub(peerHex)
        // A group is left through leaveGroup and is not deleted here.
        if (isGroupPeer(peer)) {
            leaveGroup(peer)
        } else {
            clearChat(peer)
            db.contacts().deleteByHex(peer)
        }
    }

    // endregion

    // region Messages

    suspend fun sendMessage(peer: String, text: String, replyTo: String?) =
        sendEnvelopeBody(peer, null, MessageEnvelope.plainText(text, replyTo)) { _, _ -> }

    /**
     * Sends a file; images become IMAGE, round videos VIDEO_NOTE and the rest FILE. [onProgress]
     * reports the online publish of a large payload.
     */
    suspend fun sendAttachment(
        toAddress: String,
        fileBytes: ByteArray,
        mime: String,
        fileName: String,
        caption: String?,
        replyToMsgId: String?,
        voiceDurationMs: Long? = null,
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ) {
        val kind = when {
            // The image test runs first, so an image MIME never becomes VIDEO_NOTE.
            mime.startsWith("image/") -> MessageKind.IMAGE
            MessageEnvelope.isVideoNote(MessageKind.FILE, mime, fileName) -> MessageKind.VIDEO_NOTE
            else -> MessageKind.FILE
        }
        val env = MessageEnvelope.attachment(kind, mime, fileName, fileBytes, caption, replyToMsgId)
        sendEnvelopeBody(toAddress, null, env, onProgress)
    }

    suspend fun setMessagePinned(peerHex: String, messageId: String, pinned: Boolean) {
        val m = db.messages().getById(messageId) ?: return
        // Only a message of this peer can be pinned; 0 means unpinned.
        if (m.peerPublicKeyHex != normPub(peerHex)) return
        db.messages().setPinnedAt(messageId, if (pinned) System.currentTimeMillis() else 0L)
    }

    suspend fun clearChat(peerHex: String) = clearChatInternal(peerHex)

    suspend fun deleteMessage(peerHex: String, messageId: String) = DeleteMessage(peerHex, this, messageId)()

    suspend fun retryOnlinePublish(peerHex: String, messageId: String) =
        MessengerRepositoryRetryOnlinePublish(peerHex, this, messageId).execute()

    /** Marks the chat read and, online, tells the peer which of its messages were read. */
    suspend fun markChatRead(peerHex: String) {
        markPeerChatRead(peerHex)
        val peer = normPub(peerHex)
        val now = System.currentTimeMillis()
        val online = isOnlineMessagingEnabled() && !isGroupPeer(peer)
        for (id in db.messages().listIncomingIdsNeedingReadReceipt(peer)) {
            // Stops at the first receipt that cannot be published. Those ids stay unmarked and are
            // retried on the next call. Group chats never publish receipts but still mark them
            // sent.
            if (online && !runOnlinePublishWithRetries { publishReadReceipt(this, peer, myPubLower, id, now) }) return
            db.messages().markReadReceiptSent(id, now)
        }
    }

    suspend fun decryptEnvelope(m: MessageEntity): MessageEnvelope = decryptMessage(m, includePayload = true)

    suspend fun decryptEnvelopeMeta(m: MessageEntity): MessageEnvelope = decryptMessage(m, includePayload = false)

    private suspend fun decryptMessage(m: MessageEntity, includePayload: Boolean): MessageEnvelope =
        EnvelopeDecryption(
            groupSymKey = GroupSymKeyLoader(this, m.peerPublicKeyHex)(),
            repository = this,
            peer = m.peerPublicKeyHex,
            includePayload = includePayload,
            payloadPair = if (includePayload) loadSplitPayloadPair(m) else null,
            message = m,
            ctBytes = loadFullCiphertext(m),
        )()

    /** The stored ciphertext, read back from its file when it was moved out of the row. */
    suspend fun loadFullCiphertext(m: MessageEntity): ByteArray = withContext(Dispatchers.IO) {
        // A blank or null path means the ciphertext is still in the row.
        val rel = m.ciphertextBlobPath?.takeIf { it.isNotBlank() } ?: return@withContext m.ciphertext
        File(databasesParentDir(), rel).readBytes()
    }

    /** Writes nonce and ciphertext in the split payload layout; returns the path relative to [databasesParentDir]. */
    suspend fun writeSplitPayloadToDisk(id: String, nonce: ByteArray, cipher: ByteArray): String? =
        withContext(Dispatchers.IO) {
            val rel = "$SPLIT_DIR/$id.bin"
            val f = File(databasesParentDir(), rel)
            f.parentFile?.mkdirs()
            // Nonce and ciphertext are written back to back with no length field between them.
            f.writeBytes(nonce + cipher)
            rel
        }

    suspend fun deleteMessageStorageFiles(id: String, payloadBlobPath: String?, ciphertextBlobPath: String?) {
        withContext(Dispatchers.IO) {
            for (rel in listOf(payloadBlobPath, ciphertextBlobPath)) {
                if (!rel.isNullOrBlank()) File(databasesParentDir(), rel).delete()
            }
        }
        purgeMaterializedAttachmentFiles(id)
    }

    fun databasesParentDir(): File = app.getDatabasePath(AppDatabase.DB_FILE_NAME).parentFile!!

    /** Re-encodes a photo for sending at the chosen quality; null keeps the original (GIF, or not decodable). */
    suspend fun compressOutgoingPhoto(raw: ByteArray, mime: String): ByteArray? = withContext(Dispatchers.Default) {
        if (mime.equals("image/gif", ignoreCase = true)) return@withContext null
        val q = photoSendQuality()
        val src = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return@withContext null
        // The longer side is brought down to maxSide and never scaled up. Example: 4000×3000 at
        // BALANCED gives scale 0.48 and 1920×1440.
        val scale = minOf(1f, q.maxSide.toFloat() / maxOf(src.width, src.height))
        val bmp = if (scale < 1f) {
            // Each side is at least 1 px, so a 10000×3 strip at scale 0.192 keeps a height of 1
            // instead of 0.
            Bitmap.createScaledBitmap(src, (src.width * scale).toInt().coerceAtLeast(1), (src.height * scale).toInt().coerceAtLeast(1), true)
        } else {
            src
        }
        ByteArrayOutputStream().use { out ->
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, q.jpegQuality, out)) return@withContext null
            out.toByteArray()
        }
    }

    /** Decrypts an attachment into the cache so it can be shown or shared; null when it has no bytes. */
    suspend fun materializeAttachmentFile(msg: MessageEntity): File? {
        val env = decryptEnvelope(msg)
        val bytes = env.bytes ?: return null
        // Characters outside A-Z, a-z, 0-9, '.', '_' and '-' become '_', so '/' cannot leave the
        // message's directory. An empty name becomes "file".
        val name = (env.fileName ?: "file").replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "file" }
        return withContext(Dispatchers.IO) {
            val f = File(File(File(app.cacheDir, ATTACH_DIR), msg.id), name)
            // A cached copy of the right length is reused instead of being written again.
            if (!f.exists() || f.length() != bytes.size.toLong()) {
                f.parentFile?.mkdirs()
                f.writeBytes(bytes)
            }
            f
        }
    }

    suspend fun purgeMaterializedAttachmentFiles(messageId: String) {
        withContext(Dispatchers.IO) { File(File(app.cacheDir, ATTACH_DIR), messageId).deleteRecursively() }
    }

    // endregion

    // region Online messaging

    fun isOnlineMessagingEnabled(): Boolean = prefs.getBoolean("online_enabled", false)

    fun setOnlineMessagingEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("online_enabled", enabled).apply()
        if (enabled) MessagingForegroundService.start(app) else MessagingForegroundService.stop(app)
    }

    /**
     * The id is made once and stored, so it stays stable across restarts. "m" plus 32 hex digits
     * is cut to 22 characters, within the 23 that MQTT 3.1.1 brokers must accept.
     */
    private val mqttClientId: String
        get() = prefs.getString("mqtt_client_id", null)
            ?: ("m" + UUID.randomUUID().toString().replace("-", "")).take(22)
                .also { prefs.edit().putString("mqtt_client_id", it).apply() }

    suspend fun connectOnlineMessaging() {
        mqtt.brokerHost = mqttBrokerHost
        mqtt.brokerPort = mqttBrokerPort
        try {
            // The inbox is bound to the current public key, so a key rotation needs a reconnect.
            mqtt.connect(myPubLower, mqttClientId)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Only the last failure is kept, with its time, for diagnostics; the caller still gets
            // the exception.
            lastMqttError = System.currentTimeMillis() to (e.message ?: e.toString())
            throw e
        }
        scheduleMqttOutboundDrain()
    }

    suspend fun disconnectOnlineMessaging(sendDisconnect: Boolean) = MqttDisconnect(this)()

    suspend fun allocateOutboundRelaySeq(peer: String): Long = db.peerRelay().allocateOutboundRelaySeq(normPub(peer))

    /**
     * Runs [block] connected, up to three times; false when every try failed or online messaging
     * is off. A failed try drops the client, so the next one connects (and subscribes) anew.
     */
    suspend fun runOnlinePublishWithRetries(block: suspend () -> Unit): Boolean {
        // Tries 0, 1 and 2 wait 0, 1 and 2 seconds. Worst case: three failures and 3 s of delay
        // before false.
        repeat(3) { attempt ->
            if (attempt > 0) {
                publishRetries.incrementAndGet()
                delay(1000L * attempt)
            }
            // Checked on every try, so turning online messaging off stops the retries.
            if (!isOnlineMessagingEnabled()) return false
            try {
                if (!mqtt.isConnected) connectOnlineMessaging()
                block()
                return true
            } catch (e: Exception) {
                // Cancellation is rethrown and not recorded as an MQTT error.
                if (e is CancellationException) throw e
                lastMqttError = System.currentTimeMillis() to (e.message ?: e.toString())
                // Dropping the client makes the next try reconnect and resubscribe instead of
                // reusing a broken session.
                mqtt.disconnect()
            }
        }
        return false
    }

    /** Publishes the queued online messages, one drain at a time. */
    fun scheduleMqttOutboundDrain() {
        appScope.launch {
            // A drain scheduled while one runs returns at once. The running loop queries again
            // until no batch is left, so rows queued meanwhile are still sent.
            if (!drainMutex.tryLock()) return@launch
            try {
                while (isOnlineMessagingEnabled()) {
                    val batch = db.messages().listPendingMqttOutbound(16)
                    if (batch.isEmpty()) break
                    for (m in batch) {
                        // Marked before publishing. Rows left in this state by a killed process
                        // are handled at start by bootstrapIfNeeded.
                        db.messages().updateChannel(m.id, "online_sending")
                        val pair = loadSplitPayloadPair(m)
                        val combined = loadFullCiphertext(m)
                        // Same bound as publishEncryptedWire, so `chunked` is true exactly when
                        // the payload goes out in chunks.
                        val chunked = pair != null && pair.second.size > CHUNK_THRESHOLD
                        val ok = runOnlinePublishWithRetries {
                            mqttOutboundDrain(this@MessengerRepository, m.peerPublicKeyHex, myPubLower, m, combined, pair, chunked)
                        }
                        db.messages().updateChannel(m.id, if (ok) "online" else "publish_failed")
                        // Cleared after each message so a finished publish shows no stale
                        // progress.
                        mqttOutboundChunkProgressFlow.value = null
                    }
                }
            } finally {
                drainMutex.unlock()
            }
        }
    }

    /**
     * Publishes one message to [ownerAddress]'s inbox. A payload over 64 KiB goes in 384 KiB chunks
     * after the message itself, which then carries the payload nonce, chunk count and checksum.
     */
    suspend fun publishEncryptedWire(
        ownerAddress: String,
        senderPublicKeyHex: String,
        envelopeId: String,
        timestamp: Long,
        nonce: ByteArray,
        ciphertext: ByteArray,
        payloadNonce: ByteArray?,
        payloadCiphertext: ByteArray?,
        onOnlinePublishProgress: ((Int, Int) -> Unit)?,
    ) {
        val to = normPub(ownerAddress)
        // Payloads of at most 64 KiB, and messages with no payload, go inline in one publish. The
        // drain's `chunked` flag uses the same bound.
        if (payloadNonce == null || payloadCiphertext == null || payloadCiphertext.size <= CHUNK_THRESHOLD) {
            mqtt.publishInboundMessage(
                to,
                OnlineMqttRelay.buildEncryptedMessagePayload(senderPublicKeyHex, envelopeId, timestamp, nonce, ciphertext, payloadNonce, payloadCiphertext),
            )
            return
        }
        // Ceiling division. A 1,000,000-byte payload gives 3 chunks: two of 393,216 bytes and a
        // last one of 213,568.
        val total = (payloadCiphertext.size + CHUNK_BYTES - 1) / CHUNK_BYTES
        // The head goes out before the chunks and carries "pn", "ptotal" and "pc_sha256". The
        // receiver spools it as meta and checks the joined chunks against that checksum.
        val head = OnlineMqttRelay.buildEncryptedMessagePayload(senderPublicKeyHex, envelopeId, timestamp, nonce, ciphertext)
            .put("pn", Base64.encodeToString(payloadNonce, Base64.NO_WRAP))
            .put("ptotal", total)
            .put("pc_sha256", sha256Hex(payloadCiphertext))
        mqtt.publishInboundMessage(to, head)
        for (idx in 0 until total) {
            // Every chunk is CHUNK_BYTES long except the last, which holds the rest.
            val part = payloadCiphertext.copyOfRange(idx * CHUNK_BYTES, minOf(payloadCiphertext.size, (idx + 1) * CHUNK_BYTES))
            mqtt.publishInboundMessageChunk(
                to,
                OnlineMqttRelay.buildEncryptedMessageChunkPayload(senderPublicKeyHex, envelopeId, timestamp, idx, total, part),
            )
            // Progress counts published chunks, from 1 to total; an inline publish never reports.
            onOnlinePublishProgress?.invoke(idx + 1, total)
        }
    }

    /**
     * Sends a group message to each other member: the group layer (GroupWireCodec) is encrypted
     * with the key shared with that member and marked with the group id.
     */
    suspend fun publishGroupEncryptedFanOut(m: MessageEntity, onAfterAckWithProgress: (Int, Int) -> Unit): Boolean {
        val gid = m.peerPublicKeyHex
        val self = myPubLower
        val pair = loadSplitPayloadPair(m)
        val inner = GroupWireCodec.packInnerLayer(gid, m.nonce, loadFullCiphertext(m), pair?.first, pair?.second)
        // This device is left out. With no other members nothing is published and the result is
        // still true.
        val members = db.groupChat().memberPubHexes(gid).filter { it != self }
        members.forEachIndexed { i, member ->
            val (n, c) = crypto.encrypt(inner, chatKey(member))
            publishGroupCopyToMember(this, m, self, member, gid, n, c)
            // Progress runs from 1 to the member count, after each member's copy.
            onAfterAckWithProgress(i + 1, members.size)
        }
        return true
    }

    suspend fun ingestOnlineReceipt(json: JSONObject) {
        val from = normPub(json.optString("from"))
        val m = db.messages().getById(json.optString("messageId")) ?: return
        // Only receipts for our own outgoing messages to that same peer count.
        if (!m.outgoing || m.peerPublicKeyHex != from) return
        // A missing "ts" uses the local time of arrival.
        val ts = json.optLong("ts", System.currentTimeMillis())
        when (json.optString("receipt")) {
            OnlineMqttRelay.RECEIPT_DELIVERED -> db.messages().updateRemoteDeliveredAt(m.id, ts)
            OnlineMqttRelay.RECEIPT_READ -> {
                // A read receipt also sets delivered when no delivery receipt came first.
                if (m.remoteDeliveredAt == 0L) db.messages().updateRemoteDeliveredAt(m.id, ts)
                db.messages().updateRemoteReadAt(m.id, ts)
            }
        }
    }

    suspend fun ingestOnlineReaction(json: JSONObject) {
        val (from, m) = inboundReactionTarget(json) ?: return
        db.reactions().upsert(ReactionEntity(m.id, from, from, json.optString("emoji"), json.optLong("ts")))
    }

    suspend fun ingestOnlineReactionClear(json: JSONObject) {
        val (from, m) = inboundReactionTarget(json) ?: return
        db.reactions().delete(m.id, from)
    }

    /**
     * The sender and the message of a reaction event of a direct chat, or null when the message is
     * not in that chat or the event is older than one already applied from this peer.
     */
    private suspend fun inboundReactionTarget(json: JSONObject): Pair<String, MessageEntity>? {
        val from = normPub(json.optString("from"))
        val m = db.messages().getById(json.optString("messageId")) ?: return null
        if (m.peerPublicKeyHex != from || db.contacts().getByHex(from)?.blocked == true) return null
        val seq = json.optLong("seq", 0L)
        // Events must carry a seq above the last one applied from this peer. A missing seq reads
        // as 0 and is always rejected.
        if (seq <= (db.peerRelay().lastInboundSeq(from) ?: 0L)) return null
        // The seq is recorded before the caller applies the event, so a replay of the same seq is
        // ignored.
        db.peerRelay().upsertInbound(PeerRelaySeqEntity(from, seq, System.currentTimeMillis()))
        return from to m
    }

    suspend fun ingestOnlineCipherMessage(json: JSONObject) {
        val from = normPub(json.optString("from"))
        val id = json.getString("id")
        val ts = json.optLong("ts", System.currentTimeMillis())
        val nonce = Base64.decode(json.getString("nonce"), Base64.NO_WRAP)
        val ct = Base64.decode(json.getString("ct"), Base64.NO_WRAP)
        val pn = json.optString("pn").takeIf { it.isNotBlank() }?.let { Base64.decode(it, Base64.NO_WRAP) }
        val ptotal = json.optInt("ptotal", 0)
        // This is the head of a chunked message. It is spooled and stored only once its chunks are
        // complete, and any that came first are used at once.
        if (pn != null && ptotal > 0) {
            val key = inboundChunks.assemblyKey(from, id)
            inboundChunks.writeMeta(key, from, id, ts, nonce, ct, pn, ptotal, json.optString("pc_sha256").ifBlank { null })
            assembleChunks(key)
            return
        }
        val pct = json.optString("pct").takeIf { it.isNotBlank() }?.let { Base64.decode(it, Base64.NO_WRAP) }
        // An inline payload needs both "pn" and "pct"; if either is missing, the message is stored
        // without a payload.
        storeInboundMessage(from, id, ts, nonce, ct, pn?.let { n -> pct?.let { n to it } }, json.optString("grp"))
    }

    suspend fun ingestOnlineCipherChunk(json: JSONObject) {
        val from = normPub(json.optString("from"))
        val key = inboundChunks.assemblyKey(from, json.getString("id"))
        val idx = json.getInt("idx")
        // A chunk whose index falls outside 0 until total is ignored. A missing "total" reads as
        // 0, so every such chunk is dropped.
        if (idx < 0 || idx >= json.optInt("total", 0)) return
        inboundChunks.writeChunk(key, idx, Base64.decode(json.getString("data"), Base64.NO_WRAP))
        inboundChunks.touchMeta(key)
        assembleChunks(key)
    }

    /** Stores a chunked message once its head and every chunk are in the spool. */
    private suspend fun assembleChunks(key: String) = chunkAssembly.withLock {
        // Head and chunks can arrive in any order, and each arrival calls this. The mutex keeps
        // two arrivals from storing the same assembly twice. A state past CHUNK_STALE_MS is not
        // returned, so a late chunk of an expired assembly stores nothing.
        val st = inboundChunks.loadRecoverableStates(CHUNK_STALE_MS).firstOrNull { it.diskKey == key } ?: return@withLock
        // Waits until every index up to ptotal has a chunk.
        if (st.chunks.any { it == null }) return@withLock
        // Joins the chunks in index order into the payload ciphertext.
        val pct = st.chunks.fold(ByteArray(0)) { acc, part -> acc + part!! }
        // The spool entry is removed before the checksum test. On a mismatch the message is
        // dropped and nothing is kept for a retry.
        inboundChunks.deleteAssembly(key)
        if (st.expectedPayloadSha256Hex != null && sha256Hex(pct) != st.expectedPayloadSha256Hex) return@withLock
        storeInboundMessage(normPub(st.from), st.messageId, st.timestamp, st.nonce, st.ciphertext, st.payloadNonce to pct, "")
    }

    /**
     * Stores one message that arrived online, confirms its delivery and tells the listener. A
     * group message ([group] set) carries the group layer encrypted for this member.
     */
    private suspend fun storeInboundMessage(
        from: String,
        id: String,
        ts: Long,
        nonce: ByteArray,
        ct: ByteArray,
        payload: Pair<ByteArray, ByteArray>?,
        group: String,
    ) {
        // Duplicates by id are dropped, so a message seen online and again by postal or BLE is
        // stored once.
        if (db.messages().existsById(id)) return
        val contact = db.contacts().getByHex(from)
        // Messages from blocked contacts and echoes of this device's own key are not stored.
        if (contact?.blocked == true || from == myPubLower) return
        var peer = from
        var row = Triple(nonce, ct, payload)
        if (group.isNotBlank()) {
            val gid = normPub(group)
            val g = db.groupChat().getGroup(gid) ?: return
            // The group layer is encrypted with the key shared with the sender and must name this
            // group id. If unpacking fails, the message is dropped.
            val layer = GroupWireCodec.unpackInnerLayer(crypto.decrypt(nonce, ct, chatKey(from)), gid) ?: return
            val innerPayload = layer.innerPayloadNonce?.let { n -> layer.innerPayloadCipher?.let { n to it } }
            row = Triple(layer.innerNonce, layer.innerCipher, innerPayload)
            // An unknown sender is added to the group. It gets OWNER only when its key equals the
            // group's owner key.
            if (db.groupChat().getMember(gid, from) == null) {
                val role = if (from == g.ownerPubHex) GroupRoles.OWNER else GroupRoles.MEMBER
                db.groupChat().upsertMember(GroupMemberEntity(gid, from, role, System.currentTimeMillis()))
            }
            peer = gid
        } else if (contact == null) {
            // A direct message from a stranger creates a contact with an empty name.
            db.contacts().upsert(ContactEntity(publicKeyHex = from, displayName = ""))
        }
        // The stored row keeps the inner (group) nonce and ciphertext, not the per-member
        // wrapping.
        val (stored, blobPath) = maybeExternalizeCiphertext(row.second, id, this)
        val m = MessageEntity(
            id = id,
            peerPublicKeyHex = peer,
            nonce = row.first,
            ciphertext = stored,
            timestamp = ts,
            outgoing = false,
            channel = "online",
            payloadBlobPath = row.third?.let { (pn, pc) -> writeSplitPayloadToDisk(id, pn, pc) },
            ciphertextBlobPath = blobPath,
        )
        // The reply target comes from decrypted metadata. Any decrypt failure leaves it null and
        // the message is still stored.
        val replyTo = runCatching { decryptEnvelopeMeta(m).replyToMessageId }.getOrNull()
        db.messages().insert(m.copy(replyToMessageId = replyTo))
        // The message is inserted before the delivery confirmation and the listener, so both refer
        // to a stored row.
        InboundCipherDelivery(this, from, id)()
        onInboundCipherMessageListener?.invoke(peer, id)
    }

    fun mqttLastErrorSnapshot(): Pair<Long, String>? = lastMqttError

    fun mqttIsConnected(): Boolean = mqtt.isConnected

    fun mqttInboundChunkCacheBytes(): Long = inboundChunks.diskUsageBytes()

    suspend fun mqttOutboundQueueInflightCount(): Int = db.messages().countOutboundOnlineQueueInflight()

    fun mqttPublishRetryAttemptsSession(): Long = publishRetries.get()

    suspend fun buildDevDiagnosticsReport(): String = buildString {
        appendLine("online=${isOnlineMessagingEnabled()} connected=${mqttIsConnected()} broker=$mqttBrokerHost:$mqttBrokerPort")
        appendLine("outbound_inflight=${mqttOutboundQueueInflightCount()} publish_retries=${mqttPublishRetryAttemptsSession()}")
        appendLine("inbound_chunk_cache_bytes=${mqttInboundChunkCacheBytes()}")
        mqttLastErrorSnapshot()?.let { (t, msg) -> appendLine("last_error=$t $msg") }
        appendLine("chunk_threshold=$CHUNK_THRESHOLD chunk_bytes=$CHUNK_BYTES")
    }

    // endregion

    // region Postal packages

    /** Stores one message of a postal package from [fromHex]; false when it is already stored. */
    suspend fun insertSinglePostalMessage(fromHex: String, item: JSONObject): Boolean {
        val from = normPub(fromHex)
        val id = item.getString("id")
        // Duplicates return false and do not count in the import total.
        if (db.messages().existsById(id)) return false
        // An unknown sender becomes a contact with an empty name.
        if (db.contacts().getByHex(from) == null) db.contacts().upsert(ContactEntity(publicKeyHex = from, displayName = ""))
        val (stored, blobPath) = maybeExternalizeCiphertext(Base64.decode(item.getString("ct"), Base64.NO_WRAP), id, this)
        val pn = item.optString("pn").takeIf { it.isNotBlank() }
        val pct = item.optString("pct").takeIf { it.isNotBlank() }
        db.messages().insert(
            MessageEntity(
                id = id,
                peerPublicKeyHex = from,
                nonce = Base64.decode(item.getString("nonce"), Base64.NO_WRAP),
                ciphertext = stored,
                timestamp = item.optLong("ts", System.currentTimeMillis()),
                outgoing = false,
                channel = "postal",
                replyToMessageId = item.optString("replyTo").takeIf { it.isNotBlank() },
                payloadBlobPath = if (pn != null && pct != null) {
                    writeSplitPayloadToDisk(id, Base64.decode(pn, Base64.NO_WRAP), Base64.decode(pct, Base64.NO_WRAP))
                } else {
                    null
                },
                ciphertextBlobPath = blobPath,
            ),
        )
        return true
    }

    /** Imports a postal package addressed to this device; returns how many messages were new. */
    suspend fun importPostalJson(json: String): Int = withContext(Dispatchers.IO) {
        val (from, to, messages) = PostalImportExport.parsePostalJsonRoot(JSONObject(json.trim()))
        // A package made for another key is refused with an IllegalArgumentException.
        require(to == myPubLower) { "Пакет адресован другому ключу" }
        var n = 0
        for (i in 0 until messages.length()) {
            if (insertSinglePostalMessage(from, messages.getJSONObject(i))) n++
        }
        n
    }

    suspend fun importPostalFromUri(
        cr: ContentResolver,
        uri: Uri,
        onProgress: (Float) -> Unit,
        isCancelled: () -> Boolean,
    ): PostalImportOutcome = withContext(Dispatchers.IO) {
        // A stream that cannot be opened is reported as an Error outcome, not thrown.
        val input = cr.openInputStream(uri) ?: return@withContext PostalImportOutcome.Error("Не удалось открыть файл")
        input.use {
            PostalStreamImporter.importFromStream(it, postalWorkDir(), myPubLower, isCancelled, onProgress) { from, o ->
                importPostalBytesItem(from, o)
            }
        }
    }

    suspend fun importPostalFromBleTempFile(file: File, onProgress: (Float) -> Unit, isCancelled: () -> Boolean): PostalImportOutcome =
        PostalStreamImporter.importFromFile(file, postalWorkDir(), myPubLower, isCancelled, onProgress) { from, o ->
            importPostalFromBleTempFileItem(from, o)
        }

    private fun postalWorkDir() = File(app.cacheDir, "postal_import")

    // endregion

    // region Storage

    suspend fun purgeAttachmentsForPeer(peerHex: String): Int = MessengerRepositoryPurgeAttachmentsForPeer(peerHex, this).execute()

    suspend fun purgeAttachmentsOlderThanDays(days: Int): Int = MessengerRepositoryPurgeAttachmentsOlderThanDays(days, this).execute()

    /** Days after which attachments are purged automatically; 0 is off. */
    val attachmentAutoPurgeMaxAgeDays: Int get() = prefs.getInt("attach_auto_purge_days", 0)

    fun setAttachmentAutoPurgeMaxAgeDays(days: Int) {
        prefs.edit().putInt("attach_auto_purge_days", days).apply()
    }

    /** (time, removed count) of the last purge by age, or null before the first. */
    fun lastAttachmentPurge(): Pair<Long, Int>? {
        val at = prefs.getLong("purge_last_completed_ms", 0L)
        // 0 is used as "never purged".
        return if (at == 0L) null else at to prefs.getInt("purge_last_removed_count", 0)
    }

    /** Runs the automatic purge when it is on and the last one is a day old. */
    suspend fun maybeRunAttachmentAutoPurge() {
        val days = attachmentAutoPurgeMaxAgeDays
        // 0 or a negative value turns the automatic purge off.
        if (days <= 0) return
        val last = lastAttachmentPurge()?.first ?: 0L
        // One day = 86,400,000 ms. With no earlier purge, last is 0 and the purge runs.
        if (System.currentTimeMillis() - last < 24L * 60 * 60 * 1000) return
        purgeAttachmentsOlderThanDays(days)
    }

    suspend fun measureStorageUsage(): StorageUsage = withContext(Dispatchers.IO) {
        // Split payloads and moved ciphertext under the databases directory.
        val stored = sizeOf(File(databasesParentDir(), SPLIT_DIR)) + sizeOf(File(databasesParentDir(), CIPHER_DIR))
        val cache = sizeOf(app.cacheDir)
        // Only top-level files count, such as the database and its journals; the payload
        // directories are counted in `stored`.
        val database = databasesParentDir().listFiles { f -> f.isFile }.orEmpty().sumOf { it.length() }
        // ATTACH_DIR lies in the cache, so it counts in both attachmentsBytes and cacheBytes but
        // only once in totalBytes.
        StorageUsage(stored + sizeOf(File(app.cacheDir, ATTACH_DIR)), cache, stored + cache + database)
    }

    private fun sizeOf(f: File): Long = f.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    /** Empties the cache; assemblies of chunks still arriving are kept. */
    suspend fun clearAppCache() = withContext(Dispatchers.IO) {
        for (f in app.cacheDir.listFiles().orEmpty()) {
            // The inbound chunk spool is kept by name so chunks still arriving are not lost.
            if (f.name != "mesh_mqtt_inbound_chunks") f.deleteRecursively()
        }
    }

    /** Removes the files of every attachment; the messages keep their text. */
    suspend fun clearAttachmentsDirectory() {
        // Each peer's attachments are purged first, then the decrypted copies are removed.
        for (c in db.contacts().listAll()) purgeAttachmentsForPeer(c.publicKeyHex)
        withContext(Dispatchers.IO) { File(app.cacheDir, ATTACH_DIR).deleteRecursively() }
    }

    // endregion

    // region Groups

    /**
     * Makes a group or channel owned by this device with [members]; they get the invite link by
     * direct message. Returns the group id.
     */
    suspend fun createGroup(
        title: String,
        isChannel: Boolean,
        description: String,
        tags: String,
        members: List<String>,
    ): String {
        // The group id is "group:" plus 32 hex digits, which isGroupPeer recognizes.
        val gid = GROUP_PREFIX + UUID.randomUUID().toString().replace("-", "")
        val self = myPubLower
        val now = System.currentTimeMillis()
        // A fresh 32-byte random group key; members get it through the invite.
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val name = title.trim().ifBlank { app.getString(R.string.group_default_title) }
        db.groupChat().upsertGroup(
            ChatGroupEntity(gid, name, isChannel, UUID.randomUUID().toString(), key, tags.trim(), description.trim(), self, now),
        )
        db.groupChat().upsertMember(GroupMemberEntity(gid, self, GroupRoles.OWNER, now))
        // The list is normalized and deduplicated, and this device is dropped. Channel members
        // join as readers, group members as members.
        for (m in members.map { normPub(it) }.distinct().filter { it != self }) {
            db.groupChat().upsertMember(GroupMemberEntity(gid, m, if (isChannel) GroupRoles.READER else GroupRoles.MEMBER, now))
        }
        db.contacts().upsert(
            ContactEntity(
                publicKeyHex = gid,
                displayName = name,
                conversationKind = "group",
                tags = tags.trim(),
                groupIsChannel = isChannel,
                notifHidePreview = isChannel,
                notifSilent = isChannel,
            ),
        )
        // Invites go out at once. Failed ones are sent again by later reconcile runs.
        maintenanceReconcileGroupDmInvites()
        return gid
    }

    suspend fun buildGroupInviteUri(groupId: String): Uri? = buildGroupInviteUriInternal(groupId)

    suspend fun getChatGroup(groupId: String): ChatGroupEntity? = db.groupChat().getGroup(normPub(groupId))

    suspend fun groupIsChannel(groupId: String): Boolean = getChatGroup(groupId)?.isChannel == true

    suspend fun myGroupRole(groupId: String): String? = myGroupRole(this, groupId)

    suspend fun groupSelfCanManage(groupId: String): Boolean =
        myGroupRole(groupId) in setOf(GroupRoles.OWNER, GroupRoles.ADMIN)

    suspend fun setGroupCatalogListed(groupId: String, listed: Boolean): Result<Unit> =
        SetGroupCatalogListedAction(this, groupId, listed).execute()

    suspend fun setGroupMemberRole(groupId: String, memberPubHex: String, role: String) =
        SetGroupMemberRoleAction(this, groupId, memberPubHex, role).execute()

    suspend fun listGroupMembers(groupId: String): List<GroupMemberEntity> = db.groupChat().listMembers(normPub(groupId))

    suspend fun setGroupDescription(groupId: String, description: String) =
        SetGroupDescriptionAction(this, groupId, description).execute()

    /** Publishes the group's current title, description and tags again when it is listed. */
    suspend fun syncListedGroupToPublicCatalog(groupId: String) {
        val g = getChatGroup(groupId)?.takeIf { it.catalogListed } ?: return
        val base = publicCatalogHubBaseUrlEffective.trim().trimEnd('/')
        val invite = buildGroupInviteUri(g.id)?.toString() ?: return
        // A blank hub address skips publishing silently; publishCatalogProfile throws instead.
        if (base.isEmpty()) return
        withContext(Dispatchers.IO) {
            RoomCatalogClient.publish(base, g.id, g.title, g.description, g.tags, g.isChannel, invite)
        }
    }

    // endregion

    // region Public catalog

    /** Lowercase, without a leading '@'; null unless 3 to 32 of a-z, 0-9 and '_'. */
    fun normalizeCatalogUsername(raw: String): String? =
        raw.trim().removePrefix("@").lowercase(Locale.ROOT).takeIf { it.matches(Regex("[a-z0-9_]{3,32}")) }

    suspend fun publishCatalogProfile(username: String, displayName: String, bio: String) = withContext(Dispatchers.IO) {
        val base = publicCatalogHubBaseUrlEffective.trim().trimEnd('/')
        if (base.isEmpty()) throw IllegalStateException(app.getString(R.string.public_catalog_url_required))
        PublicDirectoryClient.register(base, username, displayName, myPubLower, bio).getOrThrow()
        // The profile is saved locally only after the hub accepted it.
        prefs.edit().putString("catalog_username", username).putString("catalog_display", displayName)
            .putString("catalog_bio", bio).apply()
    }

    suspend fun searchPublicCatalog(query: String): List<CatalogSearchHit> = withContext(Dispatchers.IO) {
        PublicDirectoryClient.search(publicCatalogHubBaseUrlEffective.trim().trimEnd('/'), query)
            .map { CatalogSearchHit(it.username, it.displayName, it.publicKeyHex, it.bio) }
    }

    suspend fun searchPublicRoomCatalog(query: String): List<RoomCatalogSearchHit> = withContext(Dispatchers.IO) {
        RoomCatalogClient.search(publicCatalogHubBaseUrlEffective, query)
            .map { RoomCatalogSearchHit(it.groupId, it.title, it.description, it.tags, it.isChannel, it.inviteUri) }
    }

    suspend fun addCatalogSubscription(hit: CatalogSearchHit) =
        addContactInternal(hit.publicKeyHex, hit.displayName.ifBlank { hit.username }, false)

    // endregion
}
