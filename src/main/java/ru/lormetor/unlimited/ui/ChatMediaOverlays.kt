package ru.lormetor.unlimited.ui

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessageEnvelope
import ru.lormetor.unlimited.data.MessageKind
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.util.savePdfFileToDownloads

/** A title row with close on the left and the actions on the right. */
@Composable
private fun OverlayBar(title: String, closeCd: String, onClose: () -> Unit, actions: @Composable () -> Unit = {}) {
    // Keeps the bar below the status bar, since the overlay fills the screen.
    Row(Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, closeCd) }
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        actions()
    }
}

/**
 * The in-app PDF viewer: every page rendered by [PdfRenderer] (one page open at a time, as it
 * requires), the page count in the title, and saving the file to Downloads.
 */
@Composable
internal fun ChatPdfViewer(filePath: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One renderer per file. It is null when the file cannot be opened or parsed.
    val renderer = remember(filePath) {
        runCatching { PdfRenderer(ParcelFileDescriptor.open(File(filePath), ParcelFileDescriptor.MODE_READ_ONLY)) }.getOrNull()
    }
    // Items render concurrently as they scroll in, and the lock serializes them so only one page
    // is open at a time.
    val pageLock = remember(filePath) { Mutex() }
    // Closes the renderer when the file changes or the viewer leaves composition.
    DisposableEffect(renderer) { onDispose { runCatching { renderer?.close() } } }
    BackHandler(onBack = onDismiss)
    Surface(Modifier.fillMaxSize()) {
        Column {
            // Without a renderer the count is 0, so no items exist and the renderer!! below is
            // never reached with null.
            val pages = renderer?.pageCount ?: 0
            OverlayBar("${stringResource(R.string.pdf_viewer_title)} · $pages", stringResource(R.string.pdf_viewer_close_cd), onDismiss) {
                IconButton(onClick = {
                    scope.launch {
                        val file = File(filePath)
                        val ok = savePdfFileToDownloads(context, file, file.name)
                        Toast.makeText(
                            context,
                            context.getString(if (ok) R.string.attachment_save_pdf_ok else R.string.image_viewer_save_fail),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }) { Icon(Icons.Filled.Download, stringResource(R.string.attachment_save_pdf_cd)) }
            }
            // Shown once above the empty list when the file could not be opened.
            if (renderer == null) Text(stringResource(R.string.pdf_viewer_page_error), Modifier.padding(16.dp))
            LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(pages) { index ->
                    val page by produceState<ImageBitmap?>(null, renderer, index) {
                        value = pageLock.withLock {
                            // A page that fails to render becomes null and shows the per-page
                            // error.
                            withContext(Dispatchers.IO) { runCatching { renderPdfPage(renderer!!, index) }.getOrNull() }
                        }
                    }
                    val bitmap = page
                    if (bitmap != null) {
                        Image(bitmap, null, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
                    } else {
                        Text(stringResource(R.string.pdf_viewer_page_error), Modifier.padding(16.dp))
                    }
                }
            }
        }
    }
}

/** Renders one page on white at twice its size in points (about 144 dpi). */
private fun renderPdfPage(renderer: PdfRenderer, index: Int): ImageBitmap =
    renderer.openPage(index).use { page ->
        val bmp = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
        // A new ARGB bitmap is transparent, so it is painted white first; a page of 612×792 pt
        // becomes 1224×1584 px.
        bmp.eraseColor(AndroidColor.WHITE)
        // With no clip and no transform, the whole page is scaled to fill the bitmap.
        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        bmp.asImageBitmap()
    }

/** The chat's photos in a grid, newest last; a tap opens one in the image viewer. */
@Composable
internal fun ChatGallery(
    repo: MessengerRepository,
    messages: List<MessageEntity>,
    envelopes: SnapshotStateMap<String, MessageEnvelope>,
    onOpen: (MessageEntity) -> Unit,
    onDismiss: () -> Unit,
) {
    // Only messages whose envelope is already in the map count. An image not yet decoded appears
    // once its envelope is added.
    val imageMessages = messages.filter { envelopes[it.id]?.kind == MessageKind.IMAGE }
    BackHandler(onBack = onDismiss)
    Surface(Modifier.fillMaxSize()) {
        Column {
            OverlayBar(stringResource(R.string.chat_gallery_title), stringResource(R.string.image_viewer_close_cd), onDismiss)
            LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxSize()) {
                // Keyed by message id, so each thumbnail stays with its message when the list
                // changes.
                items(
                    imageMessages.size,
                    key = GalleryItemKey({ it.id }, imageMessages),
                    span = GalleryItemSpan({ GridItemSpan(1) }, imageMessages),
                    contentType = GalleryItemContentType(NullContentType, imageMessages),
                ) { index ->
                    val msg = imageMessages[index]
                    // Loads on IO once per message id. A failure leaves the name shown in place of
                    // the picture.
                    val thumb by produceState<ImageBitmap?>(null, msg.id) {
                        value = withContext(Dispatchers.IO) { runCatching { loadGalleryBitmap(repo, msg) }.getOrNull() }
                    }
                    val cd = envelopes[msg.id]?.fileName ?: stringResource(R.string.image_viewer_title)
                    // aspectRatio(1f) keeps every cell square, and Crop fills it.
                    Box(Modifier.padding(1.dp).aspectRatio(1f).background(MaterialTheme.colorScheme.surfaceVariant).clickable { onOpen(msg) }) {
                        thumb?.let { Image(it, cd, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                            ?: Text(cd, Modifier.align(Alignment.Center), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}
