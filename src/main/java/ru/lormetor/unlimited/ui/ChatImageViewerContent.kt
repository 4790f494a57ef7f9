package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lormetor.unlimited.R

/**
 * The viewer's content for [ChatImageViewerOverlay], which keeps the values: they are held here in
 * state holders for [ChatImageViewerOverlayContent] (and its gestures, reload and save), and every
 * change goes back through the callbacks.
 */
@Composable
internal fun ChatImageViewerContent(
    caption: String?,
    onDismiss: () -> Unit,
    mirrored: Boolean,
    onMirroredChange: (Boolean) -> Unit,
    rotationZDeg: Float,
    onRotationZDegChange: (Float) -> Unit,
    coroutineScope: CoroutineScope,
    imageBitmap: ImageBitmap?,
    lastViewW: Int,
    lastViewH: Int,
    onViewSizeChange: (Int, Int) -> Unit,
    context: Context,
    filePath: String,
    scale: Float,
    onScaleChange: (Float) -> Unit,
    pan: Offset,
    onPanChange: (Offset) -> Unit,
    loadFailed: Boolean,
) {
    // Every holder is keyed by filePath. A new file starts from the values passed in, while the
    // same file keeps its local state even if the parameters change.
    val mirroredState = remember(filePath) { mutableStateOf(mirrored) }
    val rotationState = remember(filePath) { mutableFloatStateOf(rotationZDeg) }
    val scaleState = remember(filePath) { mutableFloatStateOf(scale) }
    val panState = remember(filePath) { mutableStateOf(pan) }
    val viewW = remember(filePath) { mutableIntStateOf(lastViewW) }
    val viewH = remember(filePath) { mutableIntStateOf(lastViewH) }
    val bitmapState = remember(filePath) { mutableStateOf(imageBitmap) }
    val failedState = remember(filePath) { mutableStateOf(loadFailed) }
    // A null bitmap never clears the one already shown. Failure is shown only while no bitmap has
    // ever arrived.
    LaunchedEffect(imageBitmap, loadFailed) {
        if (imageBitmap != null) bitmapState.value = imageBitmap
        failedState.value = loadFailed && bitmapState.value == null
    }
    LaunchedEffect(filePath) {
        // Emits once at start and whenever any of the six values changes. All callbacks then
        // receive the full current set together.
        snapshotFlow { listOf(mirroredState.value, rotationState.floatValue, scaleState.floatValue, panState.value, viewW.intValue, viewH.intValue) }
            .collect {
                onMirroredChange(mirroredState.value)
                onRotationZDegChange(rotationState.floatValue)
                onScaleChange(scaleState.floatValue)
                onPanChange(panState.value)
                onViewSizeChange(viewW.intValue, viewH.intValue)
            }
    }
    // The overlay builder returns a composable lambda, and the trailing () invokes it here.
    ChatImageViewerOverlayContent(
        caption, onDismiss, mirroredState, rotationState, coroutineScope, bitmapState, viewW, viewH, context, filePath,
        scaleState, panState, failedState,
    )()
}

/** The image area of the viewer: the picture under zoom, pan, double tap, mirror and rotation. */
internal fun ChatImageViewerBoxContent(
    scale: MutableFloatState,
    pan: MutableState<Offset>,
    mirrored: MutableState<Boolean>,
    rotationZDeg: MutableFloatState,
    lastViewW: MutableIntState,
    lastViewH: MutableIntState,
    loadFailed: MutableState<Boolean>,
    imageBitmap: MutableState<ImageBitmap?>,
): @Composable BoxWithConstraintsScope.() -> Unit = {
    val bitmap = imageBitmap.value
    when {
        bitmap != null -> Image(
            bitmap,
            stringResource(R.string.image_viewer_title),
            Modifier
                .fillMaxSize()
                .onSizeChanged { lastViewW.intValue = it.width; lastViewH.intValue = it.height }
                .pointerInput(Unit) { detectChatImageZoom(scale, pan) }
                .pointerInput(Unit) { detectChatImageDoubleTap(size.width / 2f, size.height / 2f, scale, pan) }
                .graphicsLayer {
                    // Mirroring negates scaleX, so it combines with zoom: at zoom 2, mirrored,
                    // scaleX is -2.
                    scaleX = if (mirrored.value) -scale.floatValue else scale.floatValue
                    scaleY = scale.floatValue
                    rotationZ = rotationZDeg.floatValue
                    translationX = pan.value.x
                    translationY = pan.value.y
                },
            contentScale = ContentScale.Fit,
        )
        // The failure text is reached only when there is no bitmap. Otherwise the spinner shows
        // while decoding.
        loadFailed.value -> Text(stringResource(R.string.image_viewer_load_fail), color = Color.White)
        else -> CircularProgressIndicator()
    }
}

/** Reload: the view goes back to fit, unmirrored and unrotated, and the file is decoded again. */
internal suspend fun reloadChatImage(
    context: Context,
    filePath: String,
    imageBitmap: MutableState<ImageBitmap?>,
    lastViewW: MutableIntState,
    lastViewH: MutableIntState,
    scale: MutableFloatState,
    pan: MutableState<Offset>,
    mirrored: MutableState<Boolean>,
    rotationZDeg: MutableFloatState,
) {
    // The view is reset before decoding, so even a failed reload leaves it at fit, unmirrored and
    // unrotated.
    scale.floatValue = 1f
    pan.value = Offset.Zero
    mirrored.value = false
    rotationZDeg.floatValue = 0f
    val bitmap = withContext(Dispatchers.IO) { decodeChatImageBitmap(filePath) }
    // On a failed decode the previous bitmap stays on screen.
    if (bitmap != null) imageBitmap.value = bitmap
    else Toast.makeText(context, context.getString(R.string.image_viewer_load_fail), Toast.LENGTH_SHORT).show()
}
