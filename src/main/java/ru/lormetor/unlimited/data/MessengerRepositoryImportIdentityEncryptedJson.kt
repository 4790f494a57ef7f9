package ru.lormetor.unlimited.data

import ru.lormetor.unlimited.crypto.IdentityBackupCodec

/** Импорт зашифрованного JSON: расшифровка до сброса ротации и сохранения ключей. */
suspend fun MessengerRepository.importIdentityEncryptedJson(json: String, password: String) {
    val dec = IdentityBackupCodec.importDecrypted(json, password)
    // Decryption runs first, so a wrong password or bad JSON throws before the rotation state is
    // cleared.
    rotationStore.clear()
    identity.saveIdentity(dec.privateHex, dec.publicHex)
}
