/*
 * Room data-access interface for the contacts table, where each row is addressed by publicKeyHex.
 * observeAll returns a Flow that emits a new list each time the table changes; every other call is
 * a one-shot suspend query. The single-column UPDATE methods change one field and leave the rest
 * of the row alone, while upsert rewrites the whole row.
 */
package ru.lormetor.unlimited.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    /**
     * NOCASE sorting puts "alice" before "Bob" even though lowercase letters come after uppercase
     * in plain byte order.
     */
    @Query("SELECT * FROM contacts ORDER BY displayName COLLATE NOCASE")
    fun observeAll(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts WHERE publicKeyHex = :hex LIMIT 1")
    suspend fun getByHex(hex: String): ContactEntity?

    @Query("SELECT * FROM contacts")
    suspend fun listAll(): List<ContactEntity>

    /**
     * With REPLACE, an existing row with the same publicKeyHex is deleted and the given entity is
     * inserted. Every column therefore takes the passed value, including default fields the caller
     * did not copy over from the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(contact: ContactEntity)

    @Query("DELETE FROM contacts WHERE publicKeyHex = :hex")
    suspend fun deleteByHex(hex: String)

    /**
     * These UPDATE methods return nothing, so a hex that matches no row changes nothing and raises
     * no error.
     */
    @Query("UPDATE contacts SET archived = :archived WHERE publicKeyHex = :hex")
    suspend fun setArchived(hex: String, archived: Boolean)

    @Query("UPDATE contacts SET privateNote = :note WHERE publicKeyHex = :hex")
    suspend fun updatePrivateNote(hex: String, note: String)

    @Query("UPDATE contacts SET blocked = :blocked WHERE publicKeyHex = :hex")
    suspend fun setBlocked(hex: String, blocked: Boolean)

    @Query("UPDATE contacts SET lastSeenOnlineAt = :ts WHERE publicKeyHex = :hex")
    suspend fun updateLastSeenOnline(hex: String, ts: Long)

    @Query("UPDATE contacts SET lastReadAt = :ts WHERE publicKeyHex = :hex")
    suspend fun updateLastReadAt(hex: String, ts: Long)

    @Query("UPDATE contacts SET notifyWhenArchived = :notify WHERE publicKeyHex = :hex")
    suspend fun setNotifyWhenArchived(hex: String, notify: Boolean)

    /**
     * All three trust columns are set in one statement, so they always change together.
     */
    @Query(
        """
        UPDATE contacts SET identityVerified = :verified, identityVerifiedAt = :verifiedAt,
        trustedFingerprintHex = :fp WHERE publicKeyHex = :hex
        """,
    )
    suspend fun updateIdentityTrust(hex: String, verified: Boolean, verifiedAt: Long, fp: String)

    @Query("UPDATE contacts SET tags = :tags WHERE publicKeyHex = :hex")
    suspend fun updateTags(hex: String, tags: String)

    @Query(
        "UPDATE contacts SET notifHidePreview = :hidePreview, notifSilent = :silent WHERE publicKeyHex = :hex",
    )
    suspend fun setNotifStyle(hex: String, hidePreview: Boolean, silent: Boolean)
}
