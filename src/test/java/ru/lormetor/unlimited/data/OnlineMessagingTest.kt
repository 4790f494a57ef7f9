/*
 * Whatever the app publishes to the peer lands in inbox, and the tests take it out by type. What
 * the peer sends is published to this device's key and checked in the database, in notifications
 * or on screen. setUp has to keep its order: broker, addresses, peer connection, notification
 * permission, enabling online messaging, starting the service, then waiting for the connection.
 * The tests cover texts with receipts, chunked attachments, reactions, broker outages, the
 * disabled state and group messages.
 */
package ru.lormetor.unlimited.data

import android.Manifest
import android.app.NotificationManager
import android.os.Bundle
import android.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.lormetor.unlimited.MeshApp
import ru.lormetor.unlimited.crypto.MessageCipher
import ru.lormetor.unlimited.online.OnlineMqttRelay
import ru.lormetor.unlimited.sync.MessagingForegroundService
import ru.lormetor.unlimited.testing.AppDriver
import ru.lormetor.unlimited.testing.LocalServers

/** Online messaging through a local mosquitto, with a peer on its own relay client. */
@RunWith(RobolectricTestRunner::class)
class OnlineMessagingTest {
    private val app = RuntimeEnvironment.getApplication() as MeshApp
    private val repo = app.repository
    private val peer = MessageCipher.newIdentityKeyPair()
    /**
     * Every JSON payload delivered to the peer's client; it is filled from the relay's IO threads,
     * hence a concurrent queue.
     */
    private val inbox = ConcurrentLinkedQueue<JSONObject>()
    /**
     * The peer's client runs on its own IO scope, and its callback only queues what arrives.
     */
    private val peerRelay = OnlineMqttRelay(CoroutineScope(Dispatchers.IO)) { inbox.add(it) }
    private lateinit var me: String
    private var port = 0

    /**
     * Polls f up to 300 times, 50 ms apart (about 15 seconds), and returns the first non-null
     * result; if none comes, it fails with the given description.
     */
    private fun <T : Any> await(what: String, f: suspend () -> T?): T {
        repeat(300) {
            runBlocking { f() }?.let { return it }
            Thread.sleep(50)
        }
        error("timed out waiting for $what")
    }

    /**
     * Takes the first payload whose type field, or kind when type is absent, equals kind, and
     * removes it so the next call sees the following one. Payloads of other kinds stay queued.
     */
    private fun received(kind: String) = await(kind) { inbox.firstOrNull { it.optString("type", it.optString("kind")) == kind } }
        .also { inbox.remove(it) }

    /**
     * The peer derives the chat key from its own key pair and this device's public key; the app
     * must derive the same key from its side, or opened and the messages built here fail.
     */
    private fun peerKey() = MessageCipher.agreeChatKey(peer.first, peer.second, me)

    /** A received message's text layer, decrypted with the key the peer shares with this device. */
    private fun opened(msg: JSONObject): String =
        MessageCipher.decrypt(Base64.decode(msg.getString("nonce"), Base64.NO_WRAP), Base64.decode(msg.getString("ct"), Base64.NO_WRAP), peerKey())

    /**
     * Waits until a row with this id is stored.
     */
    private fun rowOf(id: String) = await("row $id") { repo.db.messages().getById(id) }

    @Before
    fun setUp() = runBlocking<Unit> {
        repo.bootstrapIfNeeded()
        me = repo.identity.publicKeyHex
        repo.addContact(peer.second, "Пётр", false)
        // The repository and the peer's client both point at the port this broker listens on.
        port = LocalServers.startMqttBroker()
        repo.mqttBrokerHost = "127.0.0.1"
        repo.mqttBrokerPort = port
        peerRelay.brokerHost = "127.0.0.1"
        peerRelay.brokerPort = port
        peerRelay.connect(peer.second, "peer-client")
        // Granted so that the app can post the notification one test expects.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        repo.setOnlineMessagingEnabled(true)
        // Enabling online messaging must ask to start the foreground service, but Robolectric only
        // records that request.
        assertEquals(MessagingForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // So the service is created and started by hand, after which the test waits for the
        // repository to connect.
        Robolectric.buildService(MessagingForegroundService::class.java).create().startCommand(0, 1)
        // takeIf turns false into null, so await keeps polling.
        check(await("connect") { repo.mqttIsConnected().takeIf { it } })
    }

    @After
    fun tearDown() = runBlocking { peerRelay.disconnect() }

    @Test
    fun textsTravelBothWaysWithReceiptsAndANotification() = runBlocking<Unit> {
        repo.sendMessage(peer.second, "онлайн", replyTo = null)
        // The outgoing text reaches the peer as a "msg" payload from this identity, with its text
        // layer encrypted under the shared key.
        val msg = received("msg")
        assertEquals(me, msg.getString("from"))
        assertEquals("онлайн", MessageEnvelope.fromDecryptedString(opened(msg)).text)
        // Once sent, the row records the online channel.
        await("sent") { repo.db.messages().getById(msg.getString("id"))?.takeIf { it.channel == "online" } }
        // A delivered receipt stamped 7 must set remoteDeliveredAt to 7.
        peerRelay.publishReceiptEnvelope(me, OnlineMqttRelay.buildReceiptEnvelope("r1", peer.second, msg.getString("id"), "delivered", 7, 1))
        await("delivered") { repo.db.messages().getById(msg.getString("id"))?.takeIf { it.remoteDeliveredAt == 7L } }

        val (n, c) = MessageCipher.encrypt(MessageEnvelope.plainText("ответ").toClearTextForWire(), peerKey())
        val id = UUID.randomUUID().toString()
        // The peer's reply, stamped 9, is published to this device.
        peerRelay.publishInboundMessage(me, OnlineMqttRelay.buildEncryptedMessagePayload(peer.second, id, 9, n, c))
        assertEquals("ответ", repo.decryptEnvelope(rowOf(id)).text)
        // Storing the incoming message makes the app send a delivered receipt back and post a
        // notification that shows the text, titled with the contact name.
        val receipt = received("receipt")
        assertEquals(id to "delivered", receipt.getString("messageId") to receipt.getString("receipt"))
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        val note = await("notification") { notes.allNotifications.firstOrNull { it.extras.getCharSequence("android.text") == "ответ" } }
        assertEquals("Пётр", note.extras.getString("android.title"))
        repo.markChatRead(peer.second)
        // Marking the chat read sends a read receipt for the same message.
        assertEquals(id to "read", received("receipt").let { it.getString("messageId") to it.getString("receipt") })
    }

    @Test
    fun aLargeAttachmentTravelsInChunksAndIsReassembled() = runBlocking<Unit> {
        val bytes = Random(4).nextBytes(500_000)
        repo.sendAttachment(peer.second, bytes, "application/octet-stream", "big.bin", null, null)
        // The 500,000 bytes go out as a "msg" payload with ptotal 2, followed by two "msg_chunk"
        // payloads.
        assertEquals(2, received("msg").getInt("ptotal"))
        repeat(2) { received("msg_chunk") }
        // The same sender code, addressed back to this device in the peer's name.
        val env = MessageEnvelope.attachment(MessageKind.FILE, "application/octet-stream", "back.bin", bytes, null, null)
        val (n, c) = MessageCipher.encrypt(env.toClearTextMetaOnly(), peerKey())
        val (pn, pc) = MessageCipher.encryptBytes(bytes, peerKey())
        val progress = mutableListOf<Int>()
        val id = UUID.randomUUID().toString()
        repo.publishEncryptedWire(me, peer.second, id, 5, n, c, pn, pc) { cur, _ -> progress += cur }
        // The progress callback gets chunk numbers 1 and 2, and the stored row then decrypts to
        // the original bytes.
        assertEquals(listOf(1, 2), progress)
        assertArrayEquals(bytes, repo.decryptEnvelope(rowOf(id)).bytes)
    }

    @Test
    fun reactionsAndTheirClearTravelBothWays() = runBlocking<Unit> {
        repo.sendMessage(peer.second, "оцени", replyTo = null)
        val mine = received("msg").getString("id")
        repo.setReaction(peer.second, mine, "👍")
        // The first reaction goes out with its emoji, and the same emoji again sends a
        // reaction_clear for that message.
        assertEquals("👍", received("reaction").getString("emoji"))
        repo.setReaction(peer.second, mine, "👍")
        assertEquals(mine, received("reaction_clear").getString("messageId"))
        // A reaction from the peer is stored under the peer's key, and its clear removes it.
        peerRelay.publishReactionEnvelope(me, OnlineMqttRelay.buildReactionEnvelope("e1", peer.second, mine, "🔥", 3, 1))
        await("reaction") { repo.db.reactions().get(mine, peer.second) }
        peerRelay.publishReactionClearEnvelope(me, OnlineMqttRelay.buildReactionClearEnvelope("e2", peer.second, mine, 4, 2))
        check(await("cleared") { if (repo.db.reactions().get(mine, peer.second) == null) true else null })
    }

    @Test
    fun aSendWhileTheBrokerIsDownFailsInTheOpenChatAndIsRetriedOnceItIsBack() {
        repo.publicCatalogOnboardingDone = true
        // Opens the chat screen directly on the chat route, with "_" as the focus id.
        val ui = AppDriver(AppDriver.launchAt("chat/{peer}/{focusId}", Bundle().apply { putString("peer", peer.second); putString("focusId", "_") }))
        ui.waitFor("Сообщение")
        // Stopping the broker before typing makes the send fail while the chat is open.
        LocalServers.stopMqttBroker(port)
        ui.type("Сообщение", "после обрыва")
        ui.click("Отправить")
        ui.waitFor("Не отправлено")
        // The broker restarts on the same port, and the peer's client reconnects because its link
        // was dropped.
        LocalServers.startMqttBroker(port)
        runBlocking { peerRelay.disconnect(); peerRelay.connect(peer.second, "peer-client") }
        // Retry republishes the failed message, which must reach the peer and lose its failed
        // mark.
        ui.click("Повторить")
        ui.waitUntil("sent to the peer") { inbox.isNotEmpty() }
        val msg = received("msg")
        assertEquals("после обрыва", MessageEnvelope.fromDecryptedString(opened(msg)).text)
        ui.waitUntil("sent") { !ui.has("Не отправлено") }
    }

    @Test
    fun theServiceStartedAgainConnectsAnewAfterTheBrokerDroppedTheLink() = runBlocking<Unit> {
        // Restarting the broker drops the repository's link.
        LocalServers.stopMqttBroker(port)
        LocalServers.startMqttBroker(port)
        peerRelay.disconnect()
        peerRelay.connect(peer.second, "peer-client")
        // Starting the service again must reconnect, as shown by a message from the peer being
        // stored.
        Robolectric.buildService(MessagingForegroundService::class.java).create().startCommand(0, 1)
        val (n, c) = MessageCipher.encrypt(MessageEnvelope.plainText("снова на связи").toClearTextForWire(), peerKey())
        val id = UUID.randomUUID().toString()
        await("reconnected") { repo.mqttIsConnected().takeIf { it } }
        peerRelay.publishInboundMessage(me, OnlineMqttRelay.buildEncryptedMessagePayload(peer.second, id, 9, n, c))
        rowOf(id)
    }

    @Test
    fun nothingConnectsWhileOnlineMessagingIsOff() = runBlocking<Unit> {
        // With the feature off and the link closed, the receive, reaction and send below must open
        // no connection.
        repo.setOnlineMessagingEnabled(false)
        repo.disconnectOnlineMessaging(sendDisconnect = true)
        val (n, c) = MessageCipher.encrypt(MessageEnvelope.plainText("поздно").toClearTextForWire(), peerKey())
        val id = UUID.randomUUID().toString()
        repo.ingestOnlineCipherMessage(OnlineMqttRelay.buildEncryptedMessagePayload(peer.second, id, 9, n, c))
        repo.setReaction(peer.second, id, "👍")
        repo.sendMessage(peer.second, "без сети", replyTo = null)
        // One second gives any late connect time to happen before the check.
        Thread.sleep(1000)
        // The check expects no connection and nothing delivered to the peer.
        assertEquals(false to 0, repo.mqttIsConnected() to inbox.size)
    }

    @Test
    fun aGroupMessageFansOutInTheGroupLayer() = runBlocking<Unit> {
        val gid = repo.createGroup("Клуб", false, "", "", listOf(peer.second))
        // Group creation first invites the peer by direct message, and that payload is taken off
        // the queue.
        received("msg") // the invite by direct message
        repo.sendMessage(gid, "всем", replyTo = null)
        val msg = received("msg")
        // A group message carries the group id in grp.
        assertEquals(gid, msg.getString("grp"))
        // The outer layer opens with the pairwise key and the inner one with the group's symmetric
        // key.
        val layer = GroupWireCodec.unpackInnerLayer(opened(msg), gid)!!
        val groupKey = MessageCipher.aesKey(repo.getChatGroup(gid)!!.symKey)
        assertEquals("всем", MessageEnvelope.fromDecryptedString(MessageCipher.decrypt(layer.innerNonce, layer.innerCipher, groupKey)).text)
    }
}
