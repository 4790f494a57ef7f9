package ru.lormetor.unlimited.data

import android.app.Application
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.ByteArrayOutputStream
import java.io.File

@Database(
    entities = [ContactEntity::class, MessageEntity::class, ReactionEntity::class, PeerRelaySeqEntity::class, OutboundRelaySeqEntity::class, ContactTrustLedgerEntity::class, ChatGroupEntity::class, GroupMemberEntity::class],
    version = 13,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun contacts(): ContactDao
    abstract fun messages(): MessageDao
    abstract fun reactions(): ReactionDao
    abstract fun peerRelay(): PeerRelayDao

    abstract fun contactTrustLedger(): ContactTrustLedgerDao

    abstract fun groupChat(): GroupChatDao

    companion object {
        /**
         * Opens the database file named DB_FILE_NAME, creating it on first use. The order of the
         * addMigrations calls does not matter, because Room picks each step by its start and end
         * versions.
         */
        fun build(app: Application): AppDatabase {
            return Room.databaseBuilder(app, AppDatabase::class.java, DB_FILE_NAME)
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .addMigrations(MIGRATION_4_5)
                .addMigrations(MIGRATION_5_6)
                .addMigrations(MIGRATION_6_7)
                .addMigrations(MIGRATION_7_8)
                .addMigrations(MIGRATION_8_9)
                .addMigrations(MIGRATION_9_10)
                .addMigrations(MIGRATION_10_11)
                .addMigrations(MIGRATION_11_12)
                .addMigrations(MIGRATION_12_13)
                .build()
        }

        /**
         * Adds reply links to messages and creates the reactions table. Its key (messageId,
         * reactorKey) allows one row per reactor per message, so a second row for the same pair
         * conflicts.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN replyToMessageId TEXT")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS reactions (\n" +
                        "    messageId TEXT NOT NULL,\n" +
                        "    chatPeerHex TEXT NOT NULL,\n" +
                        "    reactorKey TEXT NOT NULL,\n" +
                        "    emoji TEXT NOT NULL,\n" +
                        "    timestamp INTEGER NOT NULL,\n" +
                        "    PRIMARY KEY(messageId, reactorKey)\n" +
                        ")",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_reactions_chatPeerHex ON reactions(chatPeerHex)")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite only accepts a NOT NULL column added by ALTER TABLE if it has a DEFAULT,
                // and that default also fills every existing row; later steps rely on the same
                // pattern.
                db.execSQL("ALTER TABLE contacts ADD COLUMN archived INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE messages ADD COLUMN pinnedAt INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both columns are nullable, so existing rows get NULL here; step 4→5 later moves
                // non-null payloads into files.
                db.execSQL("ALTER TABLE messages ADD COLUMN payloadNonce BLOB")
                db.execSQL("ALTER TABLE messages ADD COLUMN payloadCipher BLOB")
            }
        }

        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing contacts become 'dm' with empty tags, and only rows inserted later can
                // carry another kind.
                db.execSQL("ALTER TABLE contacts ADD COLUMN conversationKind TEXT NOT NULL DEFAULT 'dm'")
                db.execSQL("ALTER TABLE contacts ADD COLUMN tags TEXT NOT NULL DEFAULT ''")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS chat_groups (\n" +
                        "    id TEXT NOT NULL PRIMARY KEY,\n" +
                        "    title TEXT NOT NULL,\n" +
                        "    isChannel INTEGER NOT NULL DEFAULT 0,\n" +
                        "    inviteToken TEXT NOT NULL,\n" +
                        "    symKey BLOB NOT NULL,\n" +
                        "    tags TEXT NOT NULL DEFAULT '',\n" +
                        "    ownerPubHex TEXT NOT NULL,\n" +
                        "    createdAt INTEGER NOT NULL\n" +
                        ")",
                )
                // The composite key allows one row per member per group, and the index speeds up
                // lookups of all members of one group.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS group_members (\n" +
                        "    groupId TEXT NOT NULL,\n" +
                        "    memberPubHex TEXT NOT NULL,\n" +
                        "    role TEXT NOT NULL,\n" +
                        "    joinedAt INTEGER NOT NULL,\n" +
                        "    PRIMARY KEY(groupId, memberPubHex)\n" +
                        ")",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_group_members_groupId ON group_members(groupId)")
            }
        }

        val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE contacts ADD COLUMN groupIsChannel INTEGER NOT NULL DEFAULT 0")
                // For group contacts, publicKeyHex is matched against chat_groups.id. A group
                // contact with no matching group gets 0, as IFNULL wraps the whole subquery.
                db.execSQL(
                    "UPDATE contacts SET groupIsChannel = IFNULL((\n" +
                        "    SELECT g.isChannel FROM chat_groups g WHERE g.id = contacts.publicKeyHex\n" +
                        "), 0)\nWHERE conversationKind = 'group'",
                )
                db.execSQL("ALTER TABLE chat_groups ADD COLUMN description TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE contacts ADD COLUMN notifHidePreview INTEGER NOT NULL DEFAULT 0",
                )
                db.execSQL(
                    "ALTER TABLE contacts ADD COLUMN notifSilent INTEGER NOT NULL DEFAULT 0",
                )
                // Only contacts of channel groups, as marked by the 11→12 backfill, start with
                // both the preview hidden and silent notifications; every other contact keeps 0
                // for both.
                db.execSQL(
                    "UPDATE contacts SET notifHidePreview = 1, notifSilent = 1\n" +
                        "WHERE conversationKind = 'group' AND groupIsChannel = 1",
                )
                // The default of 0 matches catalogListed = false in ChatGroupEntity.
                db.execSQL("ALTER TABLE chat_groups ADD COLUMN catalogListed INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Исходящие в статусе отправки возвращаем в очередь.
                db.execSQL(
                    "UPDATE messages SET channel = 'online_queued' WHERE outgoing = 1 AND channel = 'online_sending'",
                )
            }
        }

        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Every existing contact starts unverified, with a verification time of 0 and an
                // empty trusted fingerprint.
                db.execSQL("ALTER TABLE contacts ADD COLUMN identityVerified INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE contacts ADD COLUMN identityVerifiedAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE contacts ADD COLUMN trustedFingerprintHex TEXT NOT NULL DEFAULT ''")
                // The AUTOINCREMENT id allows many ledger rows per peer, and the index on
                // peerPublicKeyHex serves per-peer lookups.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS contact_trust_ledger (\n" +
                        "    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                        "    peerPublicKeyHex TEXT NOT NULL,\n" +
                        "    kind TEXT NOT NULL,\n" +
                        "    fingerprintHex TEXT,\n" +
                        "    detail TEXT,\n" +
                        "    createdAt INTEGER NOT NULL\n" +
                        ")",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_contact_trust_ledger_peer ON contact_trust_ledger(peerPublicKeyHex)")
                // Each relay table keys its row on a single peer hex, so each peer holds at most
                // one stored counter.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS peer_inbound_relay (\n" +
                        "    fromPeerHex TEXT NOT NULL PRIMARY KEY,\n" +
                        "    lastSeq INTEGER NOT NULL,\n" +
                        "    updatedAt INTEGER NOT NULL\n" +
                        ")",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS peer_outbound_relay_seq (\n" +
                        "    peerHex TEXT NOT NULL PRIMARY KEY,\n" +
                        "    lastIssued INTEGER NOT NULL\n" +
                        ")",
                )
            }
        }

        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE contacts ADD COLUMN privateNote TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE contacts ADD COLUMN blocked INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE contacts ADD COLUMN lastSeenOnlineAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE contacts ADD COLUMN lastReadAt INTEGER NOT NULL DEFAULT 0")
                // Unlike the other new columns, notifyWhenArchived defaults to 1 for existing
                // contacts.
                db.execSQL("ALTER TABLE contacts ADD COLUMN notifyWhenArchived INTEGER NOT NULL DEFAULT 1")
                // Backfills each contact with its newest message time. A contact with messages at
                // 100 and 250 gets 250, and a contact with no messages gets 0, because MAX over no
                // rows yields NULL and IFNULL then gives 0.
                db.execSQL(
                    "UPDATE contacts SET lastReadAt = (\n" +
                        "    SELECT IFNULL(MAX(m.timestamp), 0) FROM messages m\n" +
                        "    WHERE m.peerPublicKeyHex = contacts.publicKeyHex\n" +
                        ")",
                )
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN ciphertextBlobPath TEXT")
                // If the main database path or its directory cannot be found, the step ends after
                // adding the column and all ciphertext stays in the table.
                val dbPath = pragmaMainDbPath(db) ?: return
                val dbDir = File(dbPath).parentFile ?: return
                File(dbDir, CIPHER_BLOB_RELDIR).mkdirs()
                // The comparison is strict, so a ciphertext of exactly 716,800 bytes stays in the
                // table and only longer ones move out.
                val idCur = db.query(
                    "SELECT id FROM messages WHERE length(ciphertext) > ?",
                    arrayOf(CIPHER_EXTERNALIZE_THRESHOLD_BYTES),
                )
                // All ids are collected and the cursor is closed before any UPDATE runs, so no
                // open cursor spans rows being rewritten.
                val ids = ArrayList<String>(64)
                while (idCur.moveToNext()) {
                    ids.add(idCur.getString(0))
                }
                idCur.close()
                for (id in ids) {
                    val bytes = readMessagesBlobChunked(db, "ciphertext", id)
                    // A row whose ciphertext reads back empty is left untouched.
                    if (bytes.isEmpty()) {
                        continue
                    }
                    // The stored path is relative to the database directory; for id abc it is
                    // mesh_msg_cipher_blob/abc.bin.
                    val rel = "$CIPHER_BLOB_RELDIR/$id.bin"
                    val f = File(dbDir, rel)
                    f.parentFile?.mkdirs()
                    // The file is written before the row is changed, so if writing throws, the row
                    // still holds its ciphertext and the migration fails.
                    f.writeBytes(bytes)
                    val st = db.compileStatement(
                        "UPDATE messages SET ciphertext = x'', ciphertextBlobPath = ? WHERE id = ?",
                    )
                    st.bindString(1, rel)
                    st.bindString(2, id)
                    st.executeUpdateDelete()
                    st.close()
                }
            }
        }

        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // All three receipt timestamps default to 0 for existing messages.
                db.execSQL("ALTER TABLE messages ADD COLUMN remoteDeliveredAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE messages ADD COLUMN remoteReadAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE messages ADD COLUMN readReceiptSentAt INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN payloadBlobPath TEXT")
                val dbPath = pragmaMainDbPath(db) ?: return
                val dbDir = File(dbPath).parentFile ?: return
                File(dbDir, SPLIT_PAYLOAD_RELDIR).mkdirs()
                // Only rows whose payloadCipher is not NULL are candidates.
                val idCur = db.query("SELECT id FROM messages WHERE payloadCipher IS NOT NULL")
                val ids = ArrayList<String>(256)
                while (idCur.moveToNext()) {
                    ids.add(idCur.getString(0))
                }
                idCur.close()
                for (id in ids) {
                    // A row with an empty nonce or an empty ciphertext is skipped and keeps both
                    // of its columns.
                    val pNonce = readMessagesBlobChunked(db, "payloadNonce", id)
                    if (pNonce.isEmpty()) {
                        continue
                    }
                    val pCt = readMessagesBlobChunked(db, "payloadCipher", id)
                    if (pCt.isEmpty()) {
                        continue
                    }
                    val rel = "$SPLIT_PAYLOAD_RELDIR/$id.bin"
                    val f = File(dbDir, rel)
                    f.parentFile?.mkdirs()
                    // The file holds the nonce followed directly by the ciphertext. A 3-byte nonce
                    // and a 5-byte ciphertext give an 8-byte file with the ciphertext starting at
                    // offset 3.
                    val packed = ByteArray(pNonce.size + pCt.size)
                    System.arraycopy(pNonce, 0, packed, 0, pNonce.size)
                    System.arraycopy(pCt, 0, packed, pNonce.size, pCt.size)
                    f.writeBytes(packed)
                    // Both source columns are cleared to NULL, leaving payloadBlobPath as the only
                    // reference to the payload.
                    val st = db.compileStatement(
                        "UPDATE messages SET payloadNonce = NULL, payloadCipher = NULL, payloadBlobPath = ? WHERE id = ?",
                    )
                    st.bindString(1, rel)
                    st.bindString(2, id)
                    st.executeUpdateDelete()
                    st.close()
                }
            }
        }

        /** Файл БД Room. */
        const val DB_FILE_NAME = "mesh_unlimited.db"
    }
}

private fun pragmaMainDbPath(db: SupportSQLiteDatabase): String? {
    val c = db.query("PRAGMA database_list")
    var path: String? = null
    while (c.moveToNext()) {
        if (c.getString(1) == "main") {
            path = c.getString(2)
        }
    }
    c.close()
    return path
}

/**
 * Reads one blob column of one message by first asking SQLite for its length and then fetching 512
 * KiB slices with substr until that length is covered. For 1,200,000 bytes it reads offsets 1,
 * 524,289 and 1,048,577, and the last slice is 151,424 bytes.
 */
private fun readMessagesBlobChunked(db: SupportSQLiteDatabase, column: String, id: String): ByteArray {
    val lenCur = db.query("SELECT length($column) FROM messages WHERE id = ?", arrayOf(id))
    // A missing row or a NULL value yields an empty array, which the callers treat as nothing to
    // move.
    if (!lenCur.moveToFirst() || lenCur.isNull(0)) {
        lenCur.close()
        return ByteArray(0)
    }
    val total = lenCur.getLong(0).toInt()
    lenCur.close()
    if (total <= 0) {
        return ByteArray(0)
    }
    val out = ByteArrayOutputStream(total)
    val chunk = 512 * 1024
    // SQL substr counts from 1, so reading starts at offset 1 and the loop runs while the offset
    // is at most total.
    var off = 1
    while (off <= total) {
        val cur = db.query(
            "SELECT substr($column, ?, ?) FROM messages WHERE id = ?",
            arrayOf(off, chunk, id),
        )
        cur.moveToFirst()
        val piece = if (cur.isNull(0)) ByteArray(0) else (cur.getBlob(0) ?: ByteArray(0))
        cur.close()
        // An empty slice ends the loop, so a value that shrinks or disappears between queries
        // cannot keep the loop running at the same offset.
        if (piece.isEmpty()) {
            break
        }
        out.write(piece)
        off += piece.size
    }
    return out.toByteArray()
}

/** Ciphertext выше порога — в файл рядом с БД, в БД остаётся пустой BLOB. */
private const val CIPHER_EXTERNALIZE_THRESHOLD_BYTES = 700 * 1024

/**
 * Directory under the database folder that receives ciphertext files named by message id plus .bin
 * during step 5→6.
 */
private const val CIPHER_BLOB_RELDIR = "mesh_msg_cipher_blob"

/** Payload (nonce + шифртекст) — в файл рядом с БД, как [CIPHER_BLOB_RELDIR]. */
private const val SPLIT_PAYLOAD_RELDIR = "mesh_msg_split_payload"
