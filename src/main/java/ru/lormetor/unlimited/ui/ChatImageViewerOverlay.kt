/*
 * Shows a chat image full-screen in a dialog and can save the part of it currently on screen to
 * the device gallery. The composable keeps view state for each file: the bitmap, load failure,
 * mirror, rotation, scale, pan and last view size. It decodes the file off the main thread and
 * passes each value, with a setter lambda, into ChatImageViewerContent. The save function decodes
 * the file again and redraws it with the given transform into a bitmap the size of the view. It
 * then writes that bitmap as JPEG through MediaStore and returns whether the write succeeded.
 */
package ru.lormetor.unlimited.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.OutputStream
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ChatImageViewerOverlay(
    filePath: String,
    caption: String?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Every piece of state is keyed on filePath, so opening a different file resets the image and
    // transform to their defaults.
    var imageBitmap by remember(filePath) { mutableStateOf<ImageBitmap?>(null) }
    var loadFailed by remember(filePath) { mutableStateOf(false) }
    var mirrored by remember(filePath) { mutableStateOf(false) }
    var rotationZDeg by remember(filePath) { mutableFloatStateOf(0f) }
    var scale by remember(filePath) { mutableFloatStateOf(1f) }
    var pan by remember(filePath) { mutableStateOf(Offset.Zero) }
    // Last reported view size in pixels; it stays 0 until onViewSizeChange is called.
    var lastViewW by remember(filePath) { mutableIntStateOf(0) }
    var lastViewH by remember(filePath) { mutableIntStateOf(0) }

    // Reruns whenever filePath changes. loadFailed is reset first so a new file does not keep an
    // earlier failure. decodeFile yields null for a missing or undecodable file, and that null
    // sets loadFailed.
    LaunchedEffect(filePath) {
        loadFailed = false
        imageBitmap = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(filePath)?.asImageBitmap() }
        if (imageBitmap == null) loadFailed = true
    }

    // Back press dismisses but taps outside do not. Turning off platform width and decor fitting
    // lets the black Surface fill the whole window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Black,
        ) {
            ChatImageViewerContent(
                caption = caption,
                onDismiss = onDismiss,
                mirrored = mirrored,
                onMirroredChange = { mirrored = it },
                rotationZDeg = rotationZDeg,
                onRotationZDegChange = { rotationZDeg = it },
                coroutineScope = coroutineScope,
                imageBitmap = imageBitmap,
                lastViewW = lastViewW,
                lastViewH = lastViewH,
                onViewSizeChange = { w, h ->
                    lastViewW = w
                    lastViewH = h
                },
                context = context,
                filePath = filePath,
                scale = scale,
                onScaleChange = { scale = it },
                pan = pan,
                onPanChange = { pan = it },
                loadFailed = loadFailed,
            )
        }
    }
}

/** Как [Modifier.graphicsLayer] (центр, scale, mirror × rotation, pan) + fitCenter экрана. */
private fun renderVisibleBitmap(
    src: Bitmap,
    viewW: Int,
    viewH: Int,
    userScale: Float,
    pan: Offset,
    mirror: Boolean,
    rotationDeg: Float,
): Bitmap {
    // The output always has the view's size, so the saved image matches the screen area. Any
    // region the image does not cover stays black.
    val out = Bitmap.createBitmap(viewW, viewH, Bitmap.Config.ARGB_8888)
    val cvs = Canvas(out)
    cvs.drawColor(android.graphics.Color.BLACK)
    val paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }
    val iw = src.width.toFloat()
    val ih = src.height.toFloat()
    val vw = viewW.toFloat()
    val vh = viewH.toFloat()
    // Fit-center factor. For example, a 4000x3000 image in a 1080x1920 view gives min(0.27, 0.64)
    // = 0.27, so it is drawn at 1080x810.
    val fit = min(vw / iw, vh / ih)
    val dw = iw * fit
    val dh = ih * fit
    // The canvas operations act on the bitmap in reverse order: scale to fit, center on the
    // origin, apply user scale and mirror, rotate, pan, then move to the view center. As a result,
    // zoom and rotation pivot on the image's center.
    cvs.save()
    cvs.translate(vw / 2f, vh / 2f)
    cvs.translate(pan.x, pan.y)
    cvs.rotate(rotationDeg)
    // Only x is negated, so the mirror flips the image horizontally before it is rotated.
    val sx = if (mirror) -userScale else userScale
    cvs.scale(sx, userScale)
    cvs.translate(-dw / 2f, -dh / 2f)
    cvs.scale(fit, fit)
    cvs.drawBitmap(src, 0f, 0f, paint)
    cvs.restore()
    return out
}

internal suspend fun saveChatImageVisibleToGallery(
    context: Context,
    sourcePath: String,
    viewW: Int,
    viewH: Int,
    scale: Float,
    pan: Offset,
    mirrored: Boolean,
    rotationZDeg: Float,
): Boolean = withContext(Dispatchers.IO) {
    // An undecodable file returns false before any gallery entry is created.
    val src = BitmapFactory.decodeFile(sourcePath) ?: return@withContext false
    try {
        val rendered = renderVisibleBitmap(src, viewW, viewH, scale, pan, mirrored, rotationZDeg)
        // The source is freed as soon as the render exists. The finally block checks isRecycled,
        // so the source is freed once on every path, including a throw during rendering.
        src.recycle()
        // The millisecond timestamp keeps the names of successive saves distinct.
        val name = "Covert_${System.currentTimeMillis()}.jpg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // On Android 10 and later, the entry goes under Pictures/Covert and is marked pending
            // until writing ends.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Covert")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val resolver = context.contentResolver
        val table = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val uri = resolver.insert(table, values)
        if (uri == null) {
            rendered.recycle()
            return@withContext false
        }
        // A null stream, a failed compress or a thrown IO error all give false.
        val ok = runCatching {
            resolver.openOutputStream(uri)?.use { out: OutputStream ->
                rendered.compress(Bitmap.CompressFormat.JPEG, 92, out)
            } ?: false
        }.getOrDefault(false)
        rendered.recycle()
        // On success, clearing the pending flag publishes the entry; on failure, the partial entry
        // is deleted. Before Android 10, no follow-up step runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            if (ok) resolver.update(uri, values, null, null)
            else runCatching { resolver.delete(uri, null, null) }
        }
        ok
    } catch (_: Throwable) {
        false
    } finally {
        if (!src.isRecycled) src.recycle()
    }
}
