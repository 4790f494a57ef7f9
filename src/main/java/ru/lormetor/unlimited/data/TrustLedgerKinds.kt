package ru.lormetor.unlimited.data

/** Коды типов событий журнала доверия. */
object TrustLedgerKinds {
    const val CONTACT_ADDED = "contact_added"
    const val PEER_KEY_CHANGED = "peer_key_changed"
    const val VERIFY_ON = "verify_on"
    const val VERIFY_OFF = "verify_off"
    /** Доверие при первом использовании (TOFU) по QR. */
    const val TOFU_QR = "tofu_qr"
}
