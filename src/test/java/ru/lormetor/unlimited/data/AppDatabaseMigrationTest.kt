/*
 * Each test deletes the database file first, so no run sees another's rows. openAt writes an
 * old-version file through the plain framework helper, and AppDatabase.build then opens the same
 * file name, so Room's remaining migrations run on rows the test seeded. The checks cover
 * surviving contacts and messages, columns that migrations fill in, blobs moved out to files, and
 * basic DAO calls on a fresh file.
 */
package ru.lormetor.unlimited.data

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Builds the schema of each old version by the migrations themselves and lets Room open it at 13. */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseMigrationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The migrations in order: the element at index k upgrades version k+1 to k+2, so take(version
     * - 1) stops exactly at the wanted version. For example, version 4 runs 1_2, 2_3 and 3_4.
     */
    private val steps = with(AppDatabase) {
        listOf(
            MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7,
            MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13,
        )
    }

    /** Version 1: contacts and messages before any added column. */
    private fun createV1(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE contacts (publicKeyHex TEXT NOT NULL PRIMARY KEY, displayName TEXT NOT NULL, createdAt INTEGER NOT NULL)")
        db.execSQL(
            "CREATE TABLE messages (id TEXT NOT NULL PRIMARY KEY, peerPublicKeyHex TEXT NOT NULL, nonce BLOB NOT NULL, " +
                "ciphertext BLOB NOT NULL, timestamp INTEGER NOT NULL, outgoing INTEGER NOT NULL, channel TEXT NOT NULL)",
        )
    }

    private fun openAt(version: Int): SupportSQLiteDatabase {
        // Deleting the file makes onCreate run, so every build starts from the same version-1
        // tables.
        app.deleteDatabase(AppDatabase.DB_FILE_NAME)
        val helper = FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(app).name(AppDatabase.DB_FILE_NAME)
                .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                    override fun onCreate(db: SupportSQLiteDatabase) = createV1(db)
                    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
                }).build(),
        )
        val db = helper.writableDatabase
        for (m in steps.take(version - 1)) m.migrate(db)
        // Setting user_version makes Room treat the file as this old version and run only the
        // remaining migrations when build opens it.
        db.version = version
        return db
    }

    @Test
    fun everyOldVersionMigratesToTheCurrentSchema() = runBlocking {
        for (version in 1..12) {
            openAt(version).apply {
                // These inserts name only version-1 columns, which every later version still has,
                // so the same statements work for each version.
                execSQL("INSERT INTO contacts (publicKeyHex, displayName, createdAt) VALUES ('aa', 'Anna', 1)")
                execSQL("INSERT INTO messages (id, peerPublicKeyHex, nonce, ciphertext, timestamp, outgoing, channel) VALUES ('m1', 'aa', x'00', x'01', 5, 0, 'local')")
                // A group contact whose group row is missing.
                if (version == 11) execSQL("INSERT INTO contacts (publicKeyHex, displayName, createdAt, conversationKind) VALUES ('gg', 'G', 1, 'group')")
                // Closing releases the file before Room opens it under the same name.
                close()
            }
            val db = AppDatabase.build(app)
            val c = db.contacts().getByHex("aa")
            // The "v$version" message names the starting version that failed.
            assertEquals("v$version", "Anna", c?.displayName)
            // Rows from before version 8 get the newest message time as read marker.
            if (version < 8) assertEquals("v$version", 5L, c!!.lastReadAt)
            assertNotNull(db.messages().getById("m1"))
            // A group contact with no group row must survive the migrations with groupIsChannel
            // set to false.
            if (version == 11) assertEquals(false, db.contacts().getByHex("gg")?.groupIsChannel)
            db.close()
        }
    }

    @Test
    fun largeBlobsMoveToFilesBesideTheDatabase() = runBlocking {
        // This 819,200-byte ciphertext is expected to leave the row for a file.
        val big = ByteArray(800 * 1024) { it.toByte() }
        // Version 4 is chosen because the insert below needs the payloadNonce and payloadCipher
        // columns.
        openAt(4).apply {
            execSQL(
                "INSERT INTO messages (id, peerPublicKeyHex, nonce, ciphertext, timestamp, outgoing, channel, payloadNonce, payloadCipher) " +
                    "VALUES ('m2', 'aa', x'00', ?, 1, 1, 'local', ?, ?)",
                arrayOf(big, ByteArray(12) { 7 }, byteArrayOf(1, 2, 3)),
            )
            close()
        }
        val db = AppDatabase.build(app)
        val m = db.messages().getById("m2")!!
        val dir = app.getDatabasePath(AppDatabase.DB_FILE_NAME).parentFile
        // The blob path is relative to the database directory and is named after the message id.
        assertEquals("mesh_msg_cipher_blob/m2.bin", m.ciphertextBlobPath)
        assertArrayEquals(big, File(dir, m.ciphertextBlobPath!!).readBytes())
        assertEquals(0, m.ciphertext.size)
        // The payload file holds the 12-byte nonce followed by the 3-byte cipher, so 12 + 3 = 15
        // bytes, and the column is cleared.
        assertEquals(15L, File(dir, m.payloadBlobPath!!).length())
        assertTrue(m.payloadCipher == null)
        db.close()
    }

    @Test
    fun freshDatabaseServesEveryDao() = runBlocking {
        app.deleteDatabase(AppDatabase.DB_FILE_NAME)
        // A fresh file skips every migration and must still serve the DAOs below.
        val db = AppDatabase.build(app)
        db.groupChat().upsertMember(GroupMemberEntity("group:g", "bb", GroupRoles.MEMBER, 1))
        // updateMemberRole returns the number of changed rows, which is 1 for the single member.
        assertEquals(1, db.groupChat().updateMemberRole("group:g", "bb", GroupRoles.AUTHOR))
        assertEquals(listOf("bb"), db.groupChat().memberPubHexes("group:g"))
        db.messages().insert(MessageEntity("m", "bb", ByteArray(1), ByteArray(1), 1, false, "online"))
        db.reactions().upsert(ReactionEntity("m", "bb", "bb", "👍", 2))
        db.reactions().deleteAllForChat("bb")
        assertEquals(null, db.reactions().get("m", "bb"))
        // Relay sequence numbers start at 1 for a peer and rise by one per call.
        assertEquals(1L, db.peerRelay().allocateOutboundRelaySeq("bb"))
        assertEquals(2L, db.peerRelay().allocateOutboundRelaySeq("bb"))
        db.close()
    }
}
