/*
 * Deletes a chat's history: the stored files of each message first, then reactions, then the
 * message rows.
 */
package ru.lormetor.unlimited.data

/** Удаление истории диалога с этим контактом (файлы сообщений, реакции, сообщения). */
internal suspend fun MessengerRepository.clearChatInternal(peerHex: String) {
    val peer = MessengerRepository.normPub(peerHex)
            // Files are removed first because their paths come from the message rows that the last
            // step deletes.
            for (ref in db.messages().listStorageRefsForPeer(peer)) {
                deleteMessageStorageFiles(
                    ref.id,
                    ref.payloadBlobPath,
                    ref.ciphertextBlobPath
                )
            }
            db.reactions().deleteAllForChat(peer)
            db.messages().deleteAllForPeer(peer)
        }
