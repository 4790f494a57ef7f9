/*
 * Adds a contact by public key or updates the stored one, then writes trust-ledger rows for what
 * changed. A TOFU QR scan marks the contact verified and pins the current fingerprint. A
 * verification set earlier is never cleared here.
 */
package ru.lormetor.unlimited.data

import java.util.Locale

import ru.lormetor.unlimited.crypto.hexToBytes

/** Добавление или обновление контакта. */
internal suspend fun MessengerRepository.addContactInternal(
    publicKeyHex: String,
    displayName: String,
    markVerifiedFromTofuQr: Boolean
) {
    val norm = MessengerRepository.normPub(publicKeyHex)
    // All checks run before any database access, so bad input throws IllegalArgumentException and
    // leaves storage untouched.
    require(norm.length == 64) { "Публичный ключ: ровно 64 hex-символа" }
    require(norm.all { ch -> ch in '0'..'9' || ch in 'a'..'f' }) { "Публичный ключ: только hex" }
    runCatching { hexToBytes(norm) }.getOrElse { throw IllegalArgumentException("Некорректный ключ") }
    // The own key is trimmed and lowercased with the root locale, so differences in case do not
    // defeat the self check.
    val self = identity.publicKeyHex.trim().lowercase(Locale.ROOT)
    require(norm != self) { "Нельзя добавить свой ключ" }
    val fp = fingerprintForPublicKeyHex(norm)
    val now = System.currentTimeMillis()
    val existing = db.contacts().getByHex(norm)
    val entity =
        if (existing == null) {
            ContactEntity(
                norm,
                displayName.trim(),
                identityVerified = markVerifiedFromTofuQr,
                identityVerifiedAt = if (markVerifiedFromTofuQr) now else 0L,
                trustedFingerprintHex = if (markVerifiedFromTofuQr) fp else ""
            )
        } else {
            // A blank name keeps the stored one, so re-adding a contact by key alone does not
            // erase its name.
            val name = displayName.trim()
            existing.copy(
                displayName = if (name.isNotBlank()) name else existing.displayName,
                identityVerified = existing.identityVerified || markVerifiedFromTofuQr,
                identityVerifiedAt = if (markVerifiedFromTofuQr) now else existing.identityVerifiedAt,
                trustedFingerprintHex = if (markVerifiedFromTofuQr) fp else existing.trustedFingerprintHex
            )
        }
    db.contacts().upsert(entity)
    // Ledger rows mark changes only. A new contact gets CONTACT_ADDED, plus TOFU_QR and VERIFY_ON
    // if it was scanned. An unverified existing contact gets just those two rows. Re-scanning an
    // already verified contact logs nothing, though its timestamp and fingerprint were refreshed
    // above.
    when {
        existing == null -> {
            insertTrustLedgerRow(norm, TrustLedgerKinds.CONTACT_ADDED, fp, null)
            if (markVerifiedFromTofuQr) {
                insertTrustLedgerRow(norm, TrustLedgerKinds.TOFU_QR, fp, null)
                insertTrustLedgerRow(norm, TrustLedgerKinds.VERIFY_ON, fp, null)
            }
        }
        markVerifiedFromTofuQr && !existing.identityVerified -> {
            insertTrustLedgerRow(norm, TrustLedgerKinds.TOFU_QR, fp, null)
            insertTrustLedgerRow(norm, TrustLedgerKinds.VERIFY_ON, fp, null)
        }
        else -> Unit
    }
}
