/*
 * Checks the repository's core rules against a Robolectric app. These cover a stable identity,
 * chat encryption that the peer can open with its own key, the fallback to the previous key after
 * rotation, password-protected identity export, the contact trust ledger and blocked chats. Each
 * test bootstraps first, so an identity always exists. The peer is a fresh key pair whose second
 * element serves as the contact's hex key.
 */
package ru.lormetor.unlimited.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.lormetor.unlimited.MeshApp
import ru.lormetor.unlimited.crypto.MessageCipher

@RunWith(RobolectricTestRunner::class)
class RepositoryCoreTest {
    private val repo = (RuntimeEnvironment.getApplication() as MeshApp).repository
    private val peer = MessageCipher.newIdentityKeyPair()

    /**
     * Runs before each test, so every test starts with an identity.
     */
    @Before
    fun bootstrap() = runBlocking { repo.bootstrapIfNeeded() }

    @Test
    fun bootstrapMakesOneIdentityAndKeepsIt() = runBlocking {
        val pub = repo.identity.publicKeyHex
        // 64 lowercase hex characters encode 32 bytes.
        assertTrue(pub.matches(Regex("[0-9a-f]{64}")))
        // A second bootstrap must keep the existing key.
        repo.bootstrapIfNeeded()
        assertEquals(pub, repo.identity.publicKeyHex)
    }

    @Test
    fun aSentMessageOpensWithThePeersOwnKey() = runBlocking {
        repo.addContact(peer.second, "Пётр", false)
        repo.sendMessage(peer.second, "привет", replyTo = null)
        val m = repo.db.messages().listPeerChronological(peer.second).single()
        // The message is stored as sent over the local channel.
        assertEquals("local", m.channel)
        // The peer derives the same chat key from its private key and this device's public key, so
        // both sides can open the ciphertext.
        val peerKey = MessageCipher.agreeChatKey(peer.first, peer.second, repo.identity.publicKeyHex)
        val env = MessageEnvelope.fromDecryptedString(MessageCipher.decrypt(m.nonce, m.ciphertext, peerKey))
        assertEquals("привет", env.text)
        assertEquals("привет", repo.decryptEnvelope(m).text)
    }

    @Test
    fun messagesStayReadableAfterKeyRotationUntilTheFallbackEnds() = runBlocking {
        repo.addContact(peer.second, "Пётр", false)
        repo.sendMessage(peer.second, "до ротации", replyTo = null)
        val before = repo.identity.publicKeyHex
        // Rotation replaces the identity but keeps the old one in rotationStore.
        repo.commitKeyRotation()
        assertTrue(before != repo.identity.publicKeyHex)
        val m = repo.db.messages().listPeerChronological(peer.second).single()
        // The message still opens through the previous key.
        assertEquals("до ротации", repo.decryptEnvelope(m).text)
        val prev = repo.rotationStore.getPreviousPrivateHex()!!
        // The previous identity is stored again with a time one millisecond in the past, which
        // ends the fallback, so decryption must now fail.
        repo.rotationStore.putPreviousIdentity(prev, before, System.currentTimeMillis() - 1)
        assertTrue(runCatching { repo.decryptEnvelope(m) }.isFailure)
    }

    @Test
    fun anExportedIdentityImportsBackOnlyWithItsPassword() = runBlocking {
        val pub = repo.identity.publicKeyHex
        val json = repo.exportIdentityEncryptedJson("секрет-1")
        // Rotating first makes a successful import visible as a change of key.
        repo.commitKeyRotation()
        assertTrue(runCatching { repo.importIdentityEncryptedJson(json, "не тот") }.isFailure)
        // The wrong password must leave the rotated key in place.
        assertTrue(pub != repo.identity.publicKeyHex)
        repo.importIdentityEncryptedJson(json, "секрет-1")
        assertEquals(pub, repo.identity.publicKeyHex)
    }

    @Test
    fun contactTrustIsLedgered() = runBlocking {
        // The uppercase key and the padded name test normalisation: the lookup uses the lowercase
        // key, and the name is trimmed.
        repo.addContact(peer.second.uppercase(), " Анна ", markVerifiedFromTofuQr = true)
        val c = repo.db.contacts().getByHex(peer.second)!!
        assertEquals("Анна", c.displayName)
        assertTrue(c.identityVerified)
        assertEquals(repo.fingerprintForPublicKeyHex(peer.second), c.trustedFingerprintHex)
        repo.setContactIdentityVerified(peer.second, false)
        assertFalse(repo.db.contacts().getByHex(peer.second)!!.identityVerified)
        val kinds = repo.db.contactTrustLedger().observeForPeer(peer.second).let { flow ->
            flow.first().map { it.kind }
        }
        // The kinds are compared as a set, so neither their order nor repeats matter.
        assertEquals(setOf("contact_added", "tofu_qr", "verify_on", "verify_off"), kinds.toSet())
        // A contact with the device's own key, or with a key that is not hex, is refused.
        assertTrue(runCatching { repo.addContact(repo.identity.publicKeyHex, "me", false) }.isFailure)
        assertTrue(runCatching { repo.addContact("zz".repeat(32), "bad", false) }.isFailure)
    }

    @Test
    fun blockedChatsRefuseSending() = runBlocking {
        repo.addContact(peer.second, "Пётр", false)
        repo.db.contacts().setBlocked(peer.second, true)
        assertTrue(runCatching { repo.sendMessage(peer.second, "x", replyTo = null) }.isFailure)
        assertFalse(repo.canSelfPostInChat(peer.second))
    }
}
