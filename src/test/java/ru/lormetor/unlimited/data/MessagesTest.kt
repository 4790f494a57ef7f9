/*
 * Covers local message storage through the repository. Messages are stored encrypted, and
 * attachment payloads go to files beside the database, from which they are decrypted into files on
 * demand. Pins, reactions, search, age-based purge and chat backup all act on those rows. setUp
 * ensures an identity and adds one contact; each test sends to that contact and reads its rows
 * oldest first.
 */
package ru.lormetor.unlimited.data

import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.lormetor.unlimited.MeshApp
import ru.lormetor.unlimited.crypto.MessageCipher

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private val repo = (RuntimeEnvironment.getApplication() as MeshApp).repository
    private val peer = MessageCipher.newIdentityKeyPair().second

    @Before
    fun setUp() = runBlocking {
        repo.bootstrapIfNeeded()
        repo.addContact(peer, "Пётр", false)
    }

    private fun rows() = runBlocking { repo.db.messages().listPeerChronological(peer) }

    /**
     * Blob paths in rows are relative to the database directory; a null path fails here with an
     * exception.
     */
    private fun file(rel: String?) = File(repo.databasesParentDir(), rel!!)

    @Test
    fun aTextIsStoredEncryptedAndReadBackWithItsReply() = runBlocking {
        repo.sendMessage(peer, "первое", replyTo = null)
        val first = rows().single()
        repo.sendMessage(peer, "ответ", replyTo = first.id)
        val reply = rows().last()
        assertEquals(first.id, reply.replyToMessageId)
        assertFalse(String(reply.ciphertext, Charsets.ISO_8859_1).contains("ответ"))
        val env = repo.decryptEnvelope(reply)
        assertEquals("ответ", env.text)
        assertEquals(first.id, env.replyToMessageId)
        // The reply preview is the replied message's own text.
        assertEquals("первое", repo.shortReplyPreview(first.id, peer))
    }

    @Test
    fun anAttachmentIsASplitPayloadThatMaterializesToTheSameBytes() = runBlocking {
        val bytes = Random(1).nextBytes(200_000)
        repo.sendAttachment(peer, bytes, "application/octet-stream", "отчёт.bin", null, null)
        val m = rows().single()
        // The payload lives only in a file, and the row keeps payloadCipher null.
        assertNull(m.payloadCipher)
        // The file holds 12 bytes before the data and 16 after it, so 200,000 bytes give a
        // 200,028-byte file.
        assertEquals(12 + bytes.size + 16L, file(m.payloadBlobPath).length())
        assertEquals(MessageKind.FILE, repo.decryptEnvelopeMeta(m).kind)
        // materializeAttachmentFile decrypts the payload into a separate file.
        val out = repo.materializeAttachmentFile(m)!!
        assertArrayEquals(bytes, out.readBytes())
        // Deleting the message removes its row, its payload file and the materialized copy.
        repo.deleteMessage(peer, m.id)
        assertTrue(rows().isEmpty())
        assertFalse(file(m.payloadBlobPath).exists())
        assertFalse(out.exists())
    }

    @Test
    fun pinReactionToggleAndClear() = runBlocking {
        repo.sendMessage(peer, "текст", replyTo = null)
        val m = rows().single()
        repo.setMessagePinned(peer, m.id, true)
        assertTrue(repo.db.messages().getById(m.id)!!.pinnedAt > 0)
        repo.setReaction(peer, m.id, "👍")
        // A reaction row is looked up by message id and the reacting identity.
        assertEquals("👍", repo.db.reactions().get(m.id, repo.identity.publicKeyHex)?.emoji)
        // Sending the same emoji again toggles the reaction off.
        repo.setReaction(peer, m.id, "👍")
        assertNull(repo.db.reactions().get(m.id, repo.identity.publicKeyHex))
        repo.setReaction(peer, m.id, "🔥")
        // clearChat drops the messages and their reactions but keeps the contact.
        repo.clearChat(peer)
        assertTrue(rows().isEmpty())
        assertNull(repo.db.reactions().get(m.id, repo.identity.publicKeyHex))
        assertNotNull(repo.db.contacts().getByHex(peer))
    }

    @Test
    fun searchFindsTextAndFileNames() = runBlocking {
        repo.sendMessage(peer, "Встреча в пятницу", replyTo = null)
        repo.sendAttachment(peer, ByteArray(10), "application/pdf", "Пятничный_план.pdf", null, null)
        repo.sendMessage(peer, "другое", replyTo = null)
        // Matching ignores case: the lowercase query finds both the text and the file name that
        // starts with a capital letter.
        assertEquals(2, repo.searchMessagesInChat("пятни", peer).size)
        // With onlyAttachments set, only the file matches, and its snippet is the file name.
        val global = repo.searchMessagesGlobally("пятнич", onlyAttachments = true, onlyUnread = false)
        assertEquals(listOf("Пятничный_план.pdf"), global.map { it.snippet })
        assertEquals("Пётр", global.single().peerTitle)
        assertEquals(listOf("Пётр"), repo.searchSubscriptionsByNameAndTags("пёт").map { it.displayName })
    }

    @Test
    fun purgeByAgeDropsOldPayloadFilesButKeepsTheMessages() = runBlocking {
        repo.sendAttachment(peer, ByteArray(5000), "image/png", "a.png", null, null)
        val m = rows().single()
        // A just-sent attachment is not older than one day, so nothing is purged.
        assertEquals(0, repo.purgeAttachmentsOlderThanDays(1))
        repo.db.messages().deleteById(m.id)
        // Reinserting the row with a timestamp three days back puts it past the two-day limit, so
        // one file is purged.
        repo.db.messages().insert(m.copy(timestamp = System.currentTimeMillis() - 3L * 86_400_000))
        assertEquals(1, repo.purgeAttachmentsOlderThanDays(2))
        val after = rows().single()
        assertNull(after.payloadBlobPath)
        assertFalse(file(m.payloadBlobPath).exists())
        // lastAttachmentPurge reports the count from the latest purge as its second value.
        assertEquals(1, repo.lastAttachmentPurge()?.second)
        // The row keeps its metadata, so the kind is still known after the file is gone.
        assertEquals(MessageKind.IMAGE, repo.decryptEnvelopeMeta(after).kind)
    }

    @Test
    fun aChatBackupIsJsonWhenSmallAndAZipWhenLarge() = runBlocking {
        repo.sendMessage(peer, "мало", replyTo = null)
        // With only one short text, the backup comes back as JSON.
        val small = repo.exportChatBackupForShare(peer, null) { false }
        assertTrue(small is MessengerRepository.PostalShareExport.AsJson)
        repo.sendAttachment(peer, Random(2).nextBytes(2_200_000), "video/mp4", "v.mp4", null, null)
        val large = repo.exportChatBackupForShare(peer, null) { false }
        // Adding 2.2 MB of random video bytes turns the export into a ZIP file of more than 2 MB.
        assertTrue((large as MessengerRepository.PostalShareExport.AsZipFile).file.length() > 2_000_000)
    }
}
