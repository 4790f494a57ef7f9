/*
 * Checks that postal packages reach only their addressee. A package is exported to a contact, and
 * then the device takes over that contact's keys before importing it. setUp leaves one text and
 * one attachment in the chat, so every package carries two messages. exportAndBecomePeer must run
 * before any import, because the package is addressed to the contact's key. Imports are checked
 * from JSON, from a zip file reached through a Uri and from a BLE temp file, including tampered
 * and cancelled cases.
 */
package ru.lormetor.unlimited.data

import android.net.Uri
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.lormetor.unlimited.MeshApp
import ru.lormetor.unlimited.crypto.MessageCipher

/** Postal packages: written here for a contact, then imported under that contact's identity. */
@RunWith(RobolectricTestRunner::class)
class PostalTest {
    private val app = RuntimeEnvironment.getApplication() as MeshApp
    private val repo = app.repository
    /**
     * The second element is the hex key used as the contact id; both elements go to saveIdentity
     * when this device takes the contact's place.
     */
    private val peer = MessageCipher.newIdentityKeyPair()
    private lateinit var me: String
    /**
     * A fixed seed gives the same 90 000 bytes on every run, so the imported attachment can be
     * compared byte for byte.
     */
    private val photo = Random(3).nextBytes(90_000)

    /**
     * One text and one attachment are sent, which is why the imports below count 2.
     */
    @Before
    fun setUp() = runBlocking {
        repo.bootstrapIfNeeded()
        me = repo.identity.publicKeyHex
        repo.addContact(peer.second, "Пётр", false)
        repo.sendMessage(peer.second, "письмо", replyTo = null)
        repo.sendAttachment(peer.second, photo, "application/octet-stream", "фото.bin", "подпись", null)
    }

    /** Exports for the contact, then this device becomes the contact with an empty history. */
    private fun exportAndBecomePeer(): MessengerRepository.PostalShareExport = runBlocking {
        val export = repo.exportPostalForShare(this, peer.second, null) { false }
        // The chat and the contact are cleared before switching identity, so anything found later
        // can only have come from the import.
        repo.clearChat(peer.second)
        repo.db.contacts().deleteByHex(peer.second)
        // From here on, this device holds the addressee's keys, and the original sender is the
        // peer.
        repo.identity.saveIdentity(peer.first, peer.second)
        export
    }

    private fun receivedTexts() = runBlocking {
        // After the switch, received messages are filed under the old own key and opened with the
        // current identity.
        repo.db.messages().listPeerChronological(me).map { repo.decryptEnvelope(it) }
    }

    @Test
    fun aPackageImportedByItsAddresseeGivesTheSameMessagesOnce() = runBlocking {
        // The cast fails the test if the export chose a form other than JSON.
        val json = (exportAndBecomePeer() as MessengerRepository.PostalShareExport.AsJson).json
        assertEquals(2, repo.importPostalJson(json))
        val got = receivedTexts()
        // The attachment's caption arrives as its text, and its bytes come back unchanged.
        assertEquals(listOf("письмо", "подпись"), got.map { it.text })
        assertArrayEquals(photo, got[1].bytes)
        // Importing the same package again adds nothing and returns 0.
        assertEquals(0, repo.importPostalJson(json))
    }

    @Test
    fun aPackageForSomeoneElseIsRefused() = runBlocking {
        // Without the identity switch, the importer is not the addressee, so the import must
        // throw.
        val json = (repo.exportPostalForShare(this, peer.second, null) { false } as MessengerRepository.PostalShareExport.AsJson).json
        assertTrue(runCatching { repo.importPostalJson(json) }.isFailure)
    }

    /**
     * Each call overwrites the same cache file, p.zip, writing the entries in the map's order.
     */
    private fun zipOf(entries: Map<String, ByteArray>): File = File(app.cacheDir, "p.zip").apply {
        ZipOutputStream(outputStream()).use { z ->
            entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() }
        }
    }

    @Test
    fun zipPackagesImportFromAFileAndAreCheckedAndCancellable() = runBlocking {
        val json = (exportAndBecomePeer() as MessengerRepository.PostalShareExport.AsJson).json
        val root = org.json.JSONObject(json)
        // The zip is rebuilt from the JSON's fields and unpacked into a name-to-bytes map, so
        // single entries can be replaced.
        val zip = PostalImportExport.buildPostalZipBytes(root.getString("from"), root.getString("to"), 1, root.getJSONArray("messages"))
        val entries = ZipInputStream(zip.inputStream()).use { z ->
            generateSequence { z.nextEntry }.associate { it.name to z.readBytes() }
        }
        val progress = mutableListOf<Float>()
        val ok = repo.importPostalFromUri(app.contentResolver, Uri.fromFile(zipOf(entries)), { progress += it }, { false })
        assertEquals(PostalImportOutcome.Success(2), ok)
        // The chat is emptied so that the final check shows whether the refused or cancelled
        // imports stored anything.
        repo.clearChat(me)
        // Only manifest.json changes: its messages_sha256 is overwritten with a fixed value while
        // the messages stay the same.
        val bad = entries + ("manifest.json" to org.json.JSONObject(String(entries.getValue("manifest.json")))
            .put("messages_sha256", "00".repeat(32)).toString().toByteArray())
        val refused = repo.importPostalFromBleTempFile(zipOf(bad), {}, { false })
        assertTrue(refused.toString(), refused is PostalImportOutcome.Error)
        // A cancel check that returns true ends an otherwise valid import as Cancelled.
        assertEquals(PostalImportOutcome.Cancelled, repo.importPostalFromBleTempFile(zipOf(entries), {}, { true }))
        assertTrue(repo.db.messages().listPeerChronological(me).isEmpty())
    }
}
