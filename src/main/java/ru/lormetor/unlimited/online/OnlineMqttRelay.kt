package ru.lormetor.unlimited.online

import android.util.Base64
import android.util.Log
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject

/**
 * MQTT 5 client to the public HiveMQ broker.
 * Subscribes to topic `mesh_unlimited/v2/inbox/{recipientPubHex}/#`.
 */
class OnlineMqttRelay(
    private val appScope: CoroutineScope,
    private val onInboundJson: suspend (JSONObject) -> Unit,
) {
    /**
     * Guards client and inboxKey. connect and disconnect hold it for their whole run, while the
     * publish methods hold it only to read a snapshot of client and then send outside the lock, so
     * a publish can run concurrently with a later disconnect.
     */
    private val mutex = Mutex()
    /**
     * Set only after both connect and subscribe have succeeded, so a non-null value always belongs
     * to a client that is subscribed to its inbox.
     */
    private var client: Mqtt5AsyncClient? = null
    private var inboxKey: String? = null
    /**
     * Volatile because isConnected reads it without taking the mutex. It is cleared first thing in
     * disconnectUnsafe.
     */
    @Volatile private var connected: Boolean = false

    /** The broker, by default the public one; read at each connect. */
    var brokerHost: String = BROKER_HOST
    /**
     * Used together with sslWithDefaultConfig, so the port must accept TLS. Changing the host or
     * port affects only the next connect that builds a new client.
     */
    var brokerPort: Int = BROKER_TLS_PORT

    /** False as well once the client itself lost the broker, which it does not reconnect to. */
    val isConnected: Boolean get() = connected && client?.state?.isConnected == true

    /**
     * Connects to the broker and subscribes to one inbox, then stores the client. If any step
     * throws, the relay is left with no client, because the old state was already cleared.
     */
    suspend fun connect(inboxPublicKeyHexLower: String, clientIdentifier: String) {
        mutex.withLock {
            // Reconnecting with the same inbox key is a no-op while the client is connected; a
            // different key, or a client that lost the broker, tears down the old session first.
            if (inboxKey == inboxPublicKeyHexLower && isConnected) return
            // Runs before the new client is built, so a failed connect leaves client and inboxKey
            // null rather than pointing at the previous session.
            disconnectUnsafe()
            // A blank identifier is replaced by "m" plus the dashless UUID, cut to 22 characters.
            // That gives "m" followed by the first 21 of its 32 hex digits.
            val safeId =
                clientIdentifier
                    .ifBlank { ("m" + UUID.randomUUID().toString().replace("-", "")).take(22) }

            val cli =
                Mqtt5Client.builder()
                    .identifier(safeId)
                    .serverHost(brokerHost)
                    .serverPort(brokerPort)
                    .sslWithDefaultConfig()
                    .buildAsync()

            // Throws on a broker error or after CONNECT_TIMEOUT_MS. When that happens, cli is
            // never stored.
            connectSuspended(cli)
            // The trailing # matches every subtopic the publish methods build, such as msg/{id},
            // msgc/{id}/{idx}, react/{id} and rcpt/{messageId}.
            val topic = "$TOPIC_PREFIX/$inboxPublicKeyHexLower/#"
            // The callback runs on the MQTT client's thread, so handling is moved onto appScope;
            // each message gets its own coroutine, so inbound order is not preserved.
            // A failed subscribe closes the connected client's session before the error goes on.
            try {
                subscribeSuspended(cli, topic) { publish ->
                    appScope.launch {
                        try {
                            dispatchPublish(publish)
                        } catch (e: Exception) {
                            // Catching here keeps a malformed payload (a JSONException from
                            // dispatchPublish) or a failing handler from cancelling other work in
                            // appScope.
                            Log.e(TAG, "inbound", e)
                        }
                    }
                }
            } catch (e: Throwable) {
                // The future returned by disconnect is not awaited; the subscribe error is
                // rethrown immediately.
                cli.disconnect()
                throw e
            }
            // These three fields are assigned only after subscribe succeeded, and all of them
            // inside the mutex.
            client = cli
            inboxKey = inboxPublicKeyHexLower
            connected = true
            Log.i(TAG, "MQTT connected, filter=$topic")
        }
    }

    suspend fun disconnect() {
        mutex.withLock { disconnectUnsafe() }
    }

    /**
     * Must be called with the mutex held. State is cleared before the network call, so even a
     * failed disconnect leaves the relay empty. Errors are logged, not thrown.
     */
    private suspend fun disconnectUnsafe() {
        connected = false
        val cli = client
        client = null
        inboxKey = null
        if (cli == null) return
        try {
            disconnectSuspended(cli)
        } catch (e: Throwable) {
            Log.w(TAG, "disconnect", e)
        }
    }

    /**
     * Returns silently when there is no client or the payload has no "id" (optString gives "" for
     * a missing key). For example, recipient "ab12" and id "m1" publish to
     * mesh_unlimited/v2/inbox/ab12/msg/m1.
     */
    suspend fun publishInboundMessage(recipientPubKeyHexLower: String, payload: JSONObject) {
        val cli = mutex.withLock { client } ?: return
        val msgId = payload.optString("id")
        if (msgId.isBlank()) return
        val topic = "$TOPIC_PREFIX/$recipientPubKeyHexLower/msg/$msgId"
        val bytes = payload.toString().toByteArray(StandardCharsets.UTF_8)
        publishBytes(cli, topic, bytes)
    }

    suspend fun publishInboundMessageChunk(recipientPubKeyHexLower: String, payload: JSONObject) {
        val cli = mutex.withLock { client } ?: return
        val msgId = payload.optString("id")
        if (msgId.isBlank()) return
        // A missing "idx" becomes -1 and the chunk is dropped, while idx 0 is accepted. For
        // example, id "m1" with idx 3 goes to .../msgc/m1/3.
        val idx = payload.optInt("idx", -1)
        if (idx < 0) return
        val topic = "$TOPIC_PREFIX/$recipientPubKeyHexLower/msgc/$msgId/$idx"
        val bytes = payload.toString().toByteArray(StandardCharsets.UTF_8)
        publishBytes(cli, topic, bytes)
    }

    /** Publishes a reaction to [recipientPubKeyHexLower]'s inbox. */
    suspend fun publishReactionEnvelope(
        recipientPubKeyHexLower: String,
        envelope: JSONObject,
    ) {
        val cli = mutex.withLock { client } ?: return
        val rid = envelope.optString("id")
        if (rid.isBlank()) return
        // The clear envelope goes through this same method, so reactions and their removals share
        // the react/{id} subtopic.
        val topic = "$TOPIC_PREFIX/$recipientPubKeyHexLower/react/$rid"
        val bytes = envelope.toString().toByteArray(StandardCharsets.UTF_8)
        publishBytes(cli, topic, bytes)
    }

    /** Publishes the removal of a reaction on the same topic as reactions. */
    suspend fun publishReactionClearEnvelope(
        recipientPubKeyHexLower: String,
        envelope: JSONObject,
    ) = publishReactionEnvelope(recipientPubKeyHexLower, envelope)

    suspend fun publishReceiptEnvelope(
        recipientPubKeyHexLower: String,
        envelope: JSONObject,
    ) {
        val cli = mutex.withLock { client } ?: return
        val mid = envelope.optString("messageId")
        if (mid.isBlank()) return
        // The topic is keyed by the target messageId, not the envelope id, so delivered and read
        // receipts for one message both go to rcpt/{messageId}.
        val topic = "$TOPIC_PREFIX/$recipientPubKeyHexLower/rcpt/$mid"
        val bytes = envelope.toString().toByteArray(StandardCharsets.UTF_8)
        publishBytes(cli, topic, bytes)
    }

    /**
     * Sends with QoS 1 and suspends until the send future completes. A send error is rethrown, and
     * exceeding PUBLISH_TIMEOUT_MS throws TimeoutCancellationException to the caller.
     */
    private suspend fun publishBytes(
        cli: Mqtt5AsyncClient,
        topic: String,
        bytes: ByteArray,
    ) = withTimeout(PUBLISH_TIMEOUT_MS) {
        suspendCancellableCoroutine { cont ->
            cli.publishWith()
                .topic(topic)
                .payload(bytes)
                .qos(MqttQos.AT_LEAST_ONCE)
                .send()
                .whenComplete { _, ex ->
                    if (ex != null) cont.resumeWithException(ex) else cont.resume(Unit)
                }
        }
    }

    @Throws(JSONException::class)
    private suspend fun dispatchPublish(publish: Mqtt5Publish) {
        // A publish without a payload is ignored.
        val buf = publish.payload.orElse(null) ?: return
        val arr = ByteArray(buf.remaining())
        // The buffer is read through a duplicate so the original's position is left unchanged.
        buf.duplicate().get(arr)
        // Text that is not a JSON object throws JSONException, which the launch block in connect
        // logs.
        val json = JSONObject(String(arr, StandardCharsets.UTF_8))
        // An empty object such as {} is dropped before it reaches onInboundJson.
        if (json.length() == 0) return
        onInboundJson(json)
    }

    /**
     * With cleanStart false and a session expiry of 4294967295 seconds (the MQTT 5 value for a
     * session that never expires), the broker keeps the session across reconnects that use the
     * same identifier.
     */
    private suspend fun connectSuspended(cli: Mqtt5AsyncClient) {
        withTimeout(CONNECT_TIMEOUT_MS) {
            suspendCancellableCoroutine { cont ->
                cli.connectWith()
                    .cleanStart(false)
                    .sessionExpiryInterval(UInt.MAX_VALUE.toLong())
                    .keepAlive(60)
                    .send()
                    .whenComplete { _, t ->
                        if (t != null) cont.resumeWithException(t) else cont.resume(Unit)
                    }
            }
        }
    }

    /**
     * The callback is attached to this subscription and runs once for each matching publish, on
     * the client's thread.
     */
    private suspend fun subscribeSuspended(
        cli: Mqtt5AsyncClient,
        topic: String,
        onPublish: (Mqtt5Publish) -> Unit,
    ) {
        withTimeout(SUBSCRIBE_TIMEOUT_MS) {
            suspendCancellableCoroutine { cont ->
                cli.subscribeWith()
                    .topicFilter(topic)
                    .qos(MqttQos.AT_LEAST_ONCE)
                    .callback { pub -> onPublish(pub) }
                    .send()
                    .whenComplete { _, t ->
                        if (t != null) cont.resumeWithException(t) else cont.resume(Unit)
                    }
            }
        }
    }

    private suspend fun disconnectSuspended(cli: Mqtt5AsyncClient) {
        // Unlike connect and subscribe, a timeout here returns null instead of throwing. Only a
        // broker error reaches disconnectUnsafe's catch.
        withTimeoutOrNull(DISCONNECT_TIMEOUT_MS) {
            suspendCancellableCoroutine { cont ->
                cli.disconnectWith()
                    .send()
                    .whenComplete { _, t ->
                        if (t != null) cont.resumeWithException(t) else cont.resume(Unit)
                    }
            }
        }
    }

    /**
     * Message payloads mark their variant with "kind", while reaction and receipt envelopes use
     * "type". All of them carry "v" set to WIRE_V.
     */
    companion object {
        private const val TAG = "OnlineMqttRelay"
        const val WIRE_V = 1
        const val KIND_MESSAGE = "msg"
        const val KIND_MESSAGE_CHUNK = "msg_chunk"
        const val TYPE_REACTION = "reaction"
        const val TYPE_REACTION_CLEAR = "reaction_clear"
        const val TYPE_RECEIPT = "receipt"
        const val RECEIPT_DELIVERED = "delivered"
        const val RECEIPT_READ = "read"
        const val BROKER_HOST = "broker.hivemq.com"
        const val BROKER_TLS_PORT = 8883
        private const val TOPIC_PREFIX = "mesh_unlimited/v2/inbox"
        private const val CONNECT_TIMEOUT_MS = 25_000L
        private const val SUBSCRIBE_TIMEOUT_MS = 25_000L
        private const val PUBLISH_TIMEOUT_MS = 120_000L
        private const val DISCONNECT_TIMEOUT_MS = 10_000L

        fun buildEncryptedMessagePayload(
            fromPubKeyHexLower: String,
            messageId: String,
            timestamp: Long,
            nonce: ByteArray,
            ciphertext: ByteArray,
            payloadNonce: ByteArray? = null,
            payloadCipher: ByteArray? = null,
            /** When set, envelope is for a group. */
            groupIdLower: String? = null,
        ): JSONObject =
            JSONObject().apply {
                put("v", WIRE_V)
                put("kind", KIND_MESSAGE)
                put("id", messageId)
                put("from", fromPubKeyHexLower)
                put("ts", timestamp)
                put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                put("ct", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                // "pn" and "pct" are written only when both are given; if just one is non-null,
                // neither is written.
                if (payloadNonce != null && payloadCipher != null) {
                    put("pn", Base64.encodeToString(payloadNonce, Base64.NO_WRAP))
                    put("pct", Base64.encodeToString(payloadCipher, Base64.NO_WRAP))
                }
                // The group id is trimmed and lowercased, so " AB12 " is stored as "ab12". Null or
                // blank values omit "grp".
                if (!groupIdLower.isNullOrBlank()) put("grp", groupIdLower.trim().lowercase())
            }

        /** One MQTT message per chunk. */
        @Throws(JSONException::class)
        fun buildEncryptedMessageChunkPayload(
            fromPubKeyHexLower: String,
            messageId: String,
            timestamp: Long,
            idx: Int,
            total: Int,
            data: ByteArray,
        ): JSONObject =
            JSONObject().apply {
                put("v", WIRE_V)
                put("kind", KIND_MESSAGE_CHUNK)
                put("id", messageId)
                put("from", fromPubKeyHexLower)
                put("ts", timestamp)
                // publishInboundMessageChunk builds its topic from this value and drops the chunk
                // if it is negative.
                put("idx", idx)
                put("total", total)
                // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the JSON
                // string.
                put("data", Base64.encodeToString(data, Base64.NO_WRAP))
            }

        fun buildReactionEnvelope(
            id: String,
            fromLower: String,
            messageId: String,
            emoji: String,
            ts: Long,
            seq: Long,
        ): JSONObject =
            JSONObject().apply {
                // The "id" written here is what publishReactionEnvelope puts in the topic, so it
                // must not be blank.
                put("v", WIRE_V)
                put("type", TYPE_REACTION)
                put("id", id)
                put("from", fromLower)
                put("messageId", messageId)
                put("emoji", emoji)
                put("ts", ts)
                put("seq", seq)
            }

        fun buildReactionClearEnvelope(
            id: String,
            fromLower: String,
            messageId: String,
            ts: Long,
            seq: Long,
        ): JSONObject =
            JSONObject().apply {
                // Like a reaction but without "emoji". It is sent to the same react/{id} subtopic.
                put("v", WIRE_V)
                put("type", TYPE_REACTION_CLEAR)
                put("id", id)
                put("from", fromLower)
                put("messageId", messageId)
                put("ts", ts)
                put("seq", seq)
            }

        fun buildReceiptEnvelope(
            id: String,
            fromLower: String,
            targetMessageId: String,
            receipt: String,
            ts: Long,
            seq: Long,
        ): JSONObject =
            JSONObject().apply {
                put("v", WIRE_V)
                put("type", TYPE_RECEIPT)
                put("id", id)
                put("from", fromLower)
                put("messageId", targetMessageId)
                // Any string is stored unchanged. RECEIPT_DELIVERED and RECEIPT_READ are the
                // values defined alongside it.
                put("receipt", receipt)
                put("ts", ts)
                put("seq", seq)
            }
    }
}
