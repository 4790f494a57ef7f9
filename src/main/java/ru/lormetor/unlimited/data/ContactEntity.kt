/*
 * Room row for a contact, keyed by publicKeyHex, so each key has at most one row.
 */
package ru.lormetor.unlimited.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The createdAt default is evaluated when the object is constructed. copy() keeps the earlier
 * value, and the other defaults apply only when an argument is omitted.
 */
@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val publicKeyHex: String,
    val displayName: String,
    val createdAt: Long = System.currentTimeMillis(),
    val archived: Boolean = false,
    val privateNote: String = "",
    val blocked: Boolean = false,
    val lastSeenOnlineAt: Long = 0L,
    val lastReadAt: Long = 0L,
    val notifyWhenArchived: Boolean = true,
    val identityVerified: Boolean = false,
    val identityVerifiedAt: Long = 0L,
    val trustedFingerprintHex: String = "",
    val conversationKind: String = "dm",
    val tags: String = "",
    val groupIsChannel: Boolean = false,
    val notifHidePreview: Boolean = false,
    val notifSilent: Boolean = false,
)
