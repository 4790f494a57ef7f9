/*
 * Pairs a message id with optional payload and ciphertext blob paths.
 */
package ru.lormetor.unlimited.data

data class MessageStorageRef(
    val id: String,
    val payloadBlobPath: String?,
    val ciphertextBlobPath: String?,
)
