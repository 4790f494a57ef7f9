package ru.lormetor.unlimited.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Time fields use 0 as "not set" instead of null; DAO queries rely on that value.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    /** Hex публичного ключа пира. */
    val peerPublicKeyHex: String,
    val nonce: ByteArray,
    val ciphertext: ByteArray,
    val timestamp: Long,
    val outgoing: Boolean,
    val channel: String,
    /** Id сообщения, на которое отвечает это сообщение; nullable. */
    val replyToMessageId: String? = null,
    /** Время закрепления, epoch ms; по умолчанию 0. */
    val pinnedAt: Long = 0L,
    /** Nonce для [payloadCipher]. */
    val payloadNonce: ByteArray? = null,
    /** Зашифрованная полезная нагрузка. */
    val payloadCipher: ByteArray? = null,
    /** Путь к blob-файлу полезной нагрузки. */
    val payloadBlobPath: String? = null,
    /** Путь к blob-файлу шифртекста. */
    val ciphertextBlobPath: String? = null,
    /** Для исходящих: время подтверждения доставки, epoch ms. */
    val remoteDeliveredAt: Long = 0L,
    /** Для исходящих: время прочтения собеседником, epoch ms. */
    val remoteReadAt: Long = 0L,
    /** Для входящих: время отправки отчёта о прочтении, epoch ms. */
    val readReceiptSentAt: Long = 0L,
) {
    /**
     * Equality and hash use only id, so two copies with different fields compare equal; this also
     * keeps ByteArray fields, which compare by reference, out of equality.
     */
    override fun equals(other: Any?): Boolean =
        other is MessageEntity && id == other.id

    override fun hashCode(): Int = id.hashCode()
}
