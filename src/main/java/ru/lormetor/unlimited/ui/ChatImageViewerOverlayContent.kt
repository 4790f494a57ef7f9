/*
 * Builds a full-screen image viewer overlay as a column. The column has a top bar with close,
 * mirror, rotate, reload and save buttons, then a black image area filled by
 * ChatImageViewerBoxContent, then an optional caption. The class itself owns no state: every view
 * setting lives in Compose state holders supplied by the caller. The buttons write to those same
 * holders, which the box content reads and which the reload and save helpers receive, so all parts
 * see one shared view state. Reload and save run as coroutines in the supplied scope, and invoke
 * must be called from inside a composition.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.lormetor.unlimited.R

/**
 * Each constructor argument is captured by reference, so changes made here are visible to whoever
 * created the holders, and the reverse.
 */
internal class ChatImageViewerOverlayContent(
    private val caption: String?,
    private val onDismiss: () -> Unit,
    private val mirrored: MutableState<Boolean>,
    private val rotationZDeg: MutableFloatState,
    private val scope: CoroutineScope,
    private val imageBitmap: MutableState<ImageBitmap?>,
    private val lastViewW: MutableIntState,
    private val lastViewH: MutableIntState,
    private val context: Context,
    private val filePath: String,
    private val scale: MutableFloatState,
    private val pan: MutableState<Offset>,
    private val loadFailed: MutableState<Boolean>
) {
    /**
     * Declared as an operator so an instance can be called like a composable function, for example
     * content().
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxSize()) {
            // SpaceBetween pins the close button to the start and the group of action buttons to
            // the end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = onDismiss,
                    content = { Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.image_viewer_close_cd)) }
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(0.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Keyed on the holder object, so the same lambda is reused across
                    // recompositions until a different holder is passed in.
                    val mirrorToggle = remember(mirrored) {
                        {
                            mirrored.value = !mirrored.value
                        }
                    }
                    IconButton(
                        onClick = mirrorToggle,
                        content = { Icon(Icons.Filled.Flip, contentDescription = stringResource(R.string.image_viewer_mirror_cd)) }
                    )
                    val rotateClock = remember(rotationZDeg) {
                        {
                            // The modulo keeps the angle in [0, 360) when it starts in that range,
                            // for example 270 + 90 = 360, which wraps to 0.
                            rotationZDeg.floatValue = (rotationZDeg.floatValue + 90.0f) % 360.0f
                        }
                    }
                    IconButton(
                        onClick = rotateClock,
                        content = { Icon(Icons.Filled.RotateRight, contentDescription = stringResource(R.string.image_viewer_rotate_cd)) }
                    )
                    // Keyed on every value the lambda captures, so a new scope, context, path or
                    // holder produces a lambda that uses the new value instead of a stale one.
                    val reloadAll: () -> Unit = remember(
                        scope,
                        imageBitmap,
                        lastViewW,
                        lastViewH,
                        context,
                        filePath,
                        scale,
                        pan,
                        mirrored,
                        rotationZDeg
                    ) {
                        {
                            scope.launch {
                                // Receives the same holders the box content reads, so any values
                                // it writes into them are picked up on the next recomposition.
                                reloadChatImage(
                                    context,
                                    filePath,
                                    imageBitmap,
                                    lastViewW,
                                    lastViewH,
                                    scale,
                                    pan,
                                    mirrored,
                                    rotationZDeg
                                )
                            }
                        }
                    }
                    IconButton(
                        onClick = reloadAll,
                        content = { Icon(Icons.Filled.Refresh, contentDescription = null) }
                    )
                    IconButton(
                        onClick = {
                            scope.launch {
                                // Receives the same path, bitmap, view size and transform holders
                                // as the reload action, so it works from the state currently
                                // shown.
                                saveChatImageAndNotify(context, filePath, imageBitmap, lastViewW, lastViewH, scale, pan, mirrored, rotationZDeg)
                            }
                        },
                        content = { Icon(Icons.Filled.Download, contentDescription = stringResource(R.string.image_viewer_save_cd)) }
                    )
                }
            }
            // Built from the same holders the buttons mutate, so mirroring or rotating here
            // changes what the box draws. Because it is passed as the content of
            // BoxWithConstraints, it must be usable as a composable extension on
            // BoxWithConstraintsScope.
            val boxContent = ChatImageViewerBoxContent(
                scale,
                pan,
                mirrored,
                rotationZDeg,
                lastViewW,
                lastViewH,
                loadFailed,
                imageBitmap
            )
            // Column measures its unweighted children first, so weight(1f) gives the box all the
            // height left after the top bar and caption.
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1.0f)
                    .fillMaxWidth()
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
                content = boxContent
            )
            // A null, empty or whitespace-only caption adds nothing, so the image box then reaches
            // the bottom edge.
            if (!caption.isNullOrBlank()) {
                // navigationBarsPadding is applied only here, so the system navigation inset is
                // reserved only when a caption is shown.
                Text(
                    text = caption,
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                        .verticalScroll(rememberScrollState()),
                    color = Color.White.copy(alpha = 0.92f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 8,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
