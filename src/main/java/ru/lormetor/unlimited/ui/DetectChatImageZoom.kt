package ru.lormetor.unlimited.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pinch / pan transform gestures for the chat image; zoom is kept within 1x..8x. */
internal suspend fun PointerInputScope.detectChatImageZoom(
    scale: MutableFloatState,
    pan: MutableState<Offset>,
) {
    detectTransformGestures { _, panChange, zoomChange, _ ->
        scale.floatValue = (scale.floatValue * zoomChange).coerceIn(1f, 8f)
        // Pan is not clamped here.
        pan.value = pan.value + panChange
    }
}
