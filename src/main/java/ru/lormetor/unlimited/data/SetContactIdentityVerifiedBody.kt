/*
 * Sets or clears the verified flag on a known contact, ignoring unknown keys. Turning it on stores
 * the fingerprint and time, while turning it off stores zero and blank. Each change adds a trust
 * ledger row, and turning it on also adds a local notice.
 */
package ru.lormetor.unlimited.data

import ru.lormetor.unlimited.R

internal suspend fun MessengerRepository.setContactIdentityVerifiedBody(publicKeyHex: String, verified: Boolean) {
    val hex = MessengerRepository.normPub(publicKeyHex)
    db.contacts().getByHex(hex) ?: return
    val fp = fingerprintForPublicKeyHex(hex)
    val now = System.currentTimeMillis()
    if (!verified) {
        db.contacts().updateIdentityTrust(hex, false, 0L, "")
        insertTrustLedgerRow(hex, TrustLedgerKinds.VERIFY_OFF, fp, null)
        return
    }
    db.contacts().updateIdentityTrust(hex, true, now, fp)
    insertTrustLedgerRow(hex, TrustLedgerKinds.VERIFY_ON, fp, null)
    insertLocalTrustNotice(
        hex,
        app.getString(R.string.trust_notice_verified_on, formatFingerprintBlocks(fp)),
    )
}
