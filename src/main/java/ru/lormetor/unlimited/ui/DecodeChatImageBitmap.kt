package ru.lormetor.unlimited.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decodes a chat image from [filePath]; null if missing, corrupt or if decoding throws. */
internal suspend fun decodeChatImageBitmap(filePath: String): ImageBitmap? =
    runCatching {
        // runCatching catches any Throwable raised while decoding, so every failure becomes null
        // instead of propagating.
        BitmapFactory.decodeFile(filePath)?.asImageBitmap()
    }.getOrNull()
