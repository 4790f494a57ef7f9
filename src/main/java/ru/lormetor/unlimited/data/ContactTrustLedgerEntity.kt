/*
 * Append-style log of trust and identity events for peers, stored one row per event.
 */
package ru.lormetor.unlimited.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Журнал изменений доверия / идентификации для контакта. */
@Entity(
    tableName = "contact_trust_ledger",
    indices = [Index(value = ["peerPublicKeyHex"], name = "index_contact_trust_ledger_peer")],
)
/**
 * An id of 0 lets Room assign the key on insert. peerPublicKeyHex is indexed but not unique, so
 * one peer can have many entries.
 */
data class ContactTrustLedgerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val peerPublicKeyHex: String,
    val kind: String,
    val fingerprintHex: String?,
    val detail: String?,
    val createdAt: Long,
)
