/*
 * Snapshots the viewer's view size and transform state, hands them with the source file path to
 * saveChatImageVisibleToGallery and reports its boolean result as a short toast.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import ru.lormetor.unlimited.R

/** Saves the currently visible part of the chat image to the gallery and shows a toast with the result. */
internal suspend fun saveChatImageAndNotify(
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
    // Returns without a toast when no bitmap is loaded; the bitmap is only checked, the save reads
    // filePath.
    if (imageBitmap.value == null) return
    val vw = lastViewW.intValue
    val vh = lastViewH.intValue
    // A view under 2 px on either side, such as 0 x 0, also ends silently.
    if (vw < 2 || vh < 2) return
    val scaleVal = scale.floatValue
    // Plain values are passed on, so gesture changes during the suspending save do not alter it.
    val panVal = pan.value
    val mirrorVal = mirrored.value
    val rotVal = rotationZDeg.floatValue
    val ok = saveChatImageVisibleToGallery(
        context = context,
        sourcePath = filePath,
        viewW = vw,
        viewH = vh,
        scale = scaleVal,
        pan = panVal,
        mirrored = mirrorVal,
        rotationZDeg = rotVal,
    )
    Toast.makeText(
        context,
        if (ok) context.getString(R.string.image_viewer_save_ok) else context.getString(R.string.image_viewer_save_fail),
        Toast.LENGTH_SHORT,
    ).show()
}
