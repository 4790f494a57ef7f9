/*
 * Toggles a chat image's zoom on double tap by writing caller-owned scale and pan state: above
 * 1.05x it resets to fit, otherwise scale doubles up to 8x and pan shifts so the tapped point
 * stays put.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Double-tap toggles between fit (scale 1, centered) and zoom (2x), anchored at the tapped point.
 */
internal suspend fun PointerInputScope.detectChatImageDoubleTap(
    cx: Float,
    cy: Float,
    scale: MutableFloatState,
    pan: MutableState<Offset>,
) {
    detectTapGestures(
        onDoubleTap = { tapOffset ->
            if (scale.floatValue > 1.05f) {
                scale.floatValue = 1f
                pan.value = Offset.Zero
            } else {
                val newScale = (scale.floatValue * 2f).coerceAtMost(8f)
                // Already at (or near) the maximum zoom: nothing to do.
                if (newScale <= scale.floatValue + 0.01f) return@detectTapGestures
                // Tap offset from (cx, cy); e.g. scale 1 to 2 gives mul 2, so with zero pan a tap
                // 100 px right moves pan.x to -100.
                val rel = tapOffset - Offset(cx, cy)
                val mul = newScale / scale.floatValue
                val p = pan.value
                pan.value = Offset(
                    p.x * mul + rel.x * (1f - mul),
                    p.y * mul + rel.y * (1f - mul),
                )
                scale.floatValue = newScale
            }
        },
    )
}
