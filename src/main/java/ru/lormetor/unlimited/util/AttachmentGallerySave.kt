/*
 * Copies a local video or PDF file into shared storage through MediaStore, so that it shows in the
 * gallery or in Downloads. Both public functions run on the IO dispatcher. Each rejects a missing
 * or non-regular source file, picks a display name and the target collection by API level, then
 * inserts a row. Every successful insert ends in copyStreamAndFinalize, which streams the bytes
 * and removes the row again if the copy fails. On Q and above, rows are inserted as pending under
 * a relative path ending in the Covert subfolder, and are made visible only after a successful
 * copy. The result is true only when the bytes were written.
 */
package ru.lormetor.unlimited.util

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Subfolder appended to the Movies or Downloads relative path; only written on Q and above.
 */
private const val SUBDIR = "Covert"

suspend fun saveVideoFileToGallery(
    context: Context,
    sourceFile: File,
    displayName: String?,
): Boolean = withContext(Dispatchers.IO) {
    if (!sourceFile.exists() || !sourceFile.isFile) return@withContext false
    val mime = mimeForVideoFile(sourceFile)
    // A null or blank name falls back to a timestamp name, e.g. source clip.webm becomes
    // Covert_<millis>.webm.
    val name = displayName?.trim()?.takeIf { it.isNotEmpty() }
        ?: ("Covert_${System.currentTimeMillis()}." + extensionForMime(mime, sourceFile))
    val collection: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    } else {
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    }
    insertMediaCopy(context, sourceFile, name, mime, "${Environment.DIRECTORY_MOVIES}/$SUBDIR", collection)
}

suspend fun savePdfFileToDownloads(
    context: Context,
    sourceFile: File,
    displayName: String?,
): Boolean = withContext(Dispatchers.IO) {
    if (!sourceFile.exists() || !sourceFile.isFile) return@withContext false
    val name = (displayName?.trim()?.takeIf { it.isNotEmpty() }
        ?: "Covert_${System.currentTimeMillis()}.pdf").let { if (it.endsWith(".pdf", ignoreCase = true)) it else "$it.pdf" }
    // MediaStore.Downloads exists only from Q, so older versions insert into the generic Files
    // collection instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        insertMediaCopy(
            context,
            sourceFile,
            name,
            "application/pdf",
            "${Environment.DIRECTORY_DOWNLOADS}/$SUBDIR",
            collection,
        )
    } else {
        insertLegacyPdfFile(context, sourceFile, name)
    }
}

private fun mimeForVideoFile(file: File): String = when (file.extension.lowercase()) {
    "mp4", "m4v" -> "video/mp4"
    "webm" -> "video/webm"
    "mkv" -> "video/x-matroska"
    "mov" -> "video/quicktime"
    "3gp", "3gpp" -> "video/3gpp"
    else -> "video/*"
}

private fun extensionForMime(mime: String, file: File): String {
    val e = file.extension.lowercase()
    if (e.isNotEmpty()) return e
    return when {
        mime.contains("mp4") -> "mp4"
        mime.contains("webm") -> "webm"
        mime.contains("3gpp") || mime.contains("3gp") -> "3gp"
        else -> "mp4"
    }
}

private fun insertLegacyPdfFile(
    context: Context,
    sourceFile: File,
    displayName: String,
): Boolean {
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
        put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_DOCUMENT)
    }
    val resolver = context.contentResolver
    // A null insert returns false without attempting any copy.
    val uri = resolver.insert(MediaStore.Files.getContentUri("external"), values) ?: return false
    // This row is never pending, so a failed copy is handled by the delete branch.
    return copyStreamAndFinalize(resolver, uri, sourceFile, usePending = false)
}

private fun insertMediaCopy(
    context: Context,
    sourceFile: File,
    displayName: String,
    mime: String,
    relativePath: String,
    collection: Uri,
): Boolean {
    val values = ContentValues().apply {
        // RELATIVE_PATH and IS_PENDING exist only from Q. IS_PENDING=1 keeps the item hidden from
        // other apps until it is finalized.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        } else {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
        }
    }
    val resolver = context.contentResolver
    val uri = resolver.insert(collection, values) ?: return false
    return copyStreamAndFinalize(
        resolver,
        uri,
        sourceFile,
        usePending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
    )
}

private fun copyStreamAndFinalize(
    resolver: ContentResolver,
    uri: Uri,
    sourceFile: File,
    usePending: Boolean,
): Boolean {
    // ok is false when openOutputStream returns null or when opening or copying throws; the copy
    // uses a 256 KiB buffer.
    val ok = runCatching {
        resolver.openOutputStream(uri)?.use { out ->
            sourceFile.inputStream().use { input ->
                input.copyTo(out, bufferSize = 256 * 1024)
            }
        } != null
    }.getOrDefault(false)
    // Pending rows only exist on Q and above; other inserts are deleted when the copy failed.
    if (!usePending && !ok) runCatching { resolver.delete(uri, null, null) }
    // On success, clearing IS_PENDING publishes the item; on failure, the hidden partial row is
    // deleted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && usePending) {
        val v = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        if (ok) {
            // The update's row count is not checked, so the result reflects only whether the copy
            // succeeded.
            resolver.update(uri, v, null, null)
        } else {
            runCatching { resolver.delete(uri, null, null) }
        }
    }
    return ok
}
