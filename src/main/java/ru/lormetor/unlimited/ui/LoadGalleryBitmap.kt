package ru.lormetor.unlimited.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessengerRepository

// Returns null when the attachment file is missing or can't be decoded.
internal suspend fun loadGalleryBitmap(repo: MessengerRepository, msg: MessageEntity): ImageBitmap? {
    val file = repo.materializeAttachmentFile(msg) ?: return null
    // Decodes without BitmapFactory.Options, so the full-size bitmap is built. A file that can't
    // be decoded gives null.
    return BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap()
}
