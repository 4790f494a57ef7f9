/*
 * Records a peer key change: it writes a PEER_KEY_CHANGED ledger row with the new fingerprint,
 * then adds a local chat notice showing the detail and the fingerprint blocks.
 */
package ru.lormetor.unlimited.data

import ru.lormetor.unlimited.R

internal suspend fun MessengerRepository.appendPeerKeyRotationNoticeInternal(peerHex: String, detail: String) {
    val h = MessengerRepository.normPub(peerHex)
    val fp = fingerprintForPublicKeyHex(h)
    insertTrustLedgerRow(h, TrustLedgerKinds.PEER_KEY_CHANGED, fp, detail)
    val body =
        app.getString(R.string.trust_notice_key_changed, detail, formatFingerprintBlocks(fp))
    insertLocalTrustNotice(h, body)
}
