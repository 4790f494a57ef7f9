/*
 * Turns each pointer gesture on a capture button into either a quick tap or a timed hold with
 * slide tracking. A coroutine launched in gestureScope fires onHoldStart after longPressMs unless
 * the pointer first moves past the allowed distance. While the hold is active, each move reports
 * cumulative offsets through onHoldDrag. When the pointer lifts or the gesture is cut off, the
 * finally block reports either onHoldEnd or onQuickTap. The longFired flag is shared between the
 * timer coroutine and the event loop.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.hypot

/**
 * Удержание: ≥ [longPressMs] — старт; [onHoldStart]. Короткий тап (без [onHoldStart]) — [onQuickTap].
 * Слайд **вверх** дальше [cancelUpPx] — «Отмена»; в видео слайд **влево** дальше [lockLeftPx] фиксирует запись
 * (после фиксации слайд вверх уже не отменяет).
 */
fun Modifier.captureToggleTapOrHoldSlide(
    gestureScope: CoroutineScope,
    longPressMs: Long,
    touchSlopPx: Float,
    cancelUpPx: Float,
    lockLeftPx: Float,
    videoMode: Boolean,
    onQuickTap: () -> Unit,
    onHoldStart: () -> Unit,
    onHoldDrag: (dy: Float, dx: Float) -> Unit,
    onHoldEnd: (cancel: Boolean, locked: Boolean) -> Unit,
): Modifier =
    this.pointerInput(
        gestureScope,
        longPressMs,
        touchSlopPx,
        cancelUpPx,
        lockLeftPx,
        videoMode,
        onQuickTap,
        onHoldStart,
        onHoldDrag,
        onHoldEnd,
    ) {
        awaitEachGesture {
            // Ждём первого нажатия
            var down: PointerInputChange? = null
            // Skips events until a pointer goes from up to pressed, so moves and releases of other
            // pointers are ignored.
            while (down == null) {
                down = awaitPointerEvent(PointerEventPass.Main)
                    .changes.firstOrNull { it.pressed && !it.previousPressed }
            }
            val downId = down.id
            var totalX = 0f
            var totalY = 0f
            var longFired = false
            // The timer runs in gestureScope, so the event loop keeps reading while it waits, and
            // cancelling it before the delay ends means onHoldStart never fires.
            val longJob = gestureScope.launch {
                delay(longPressMs)
                if (isActive) {
                    longFired = true
                    onHoldStart()
                }
            }
            var lockSticky = false
            var slopCancelledLong = false
            try {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Main)
                    // Only the pointer that started the gesture counts, and events without it are
                    // skipped.
                    val change = event.changes.firstOrNull { it.id == downId } ?: continue
                    val dragged = change.positionChange()
                    totalX += dragged.x
                    totalY += dragged.y
                    if (!longFired) {
                        // Video mode allows six times the slop before dropping the hold, so an 8
                        // px slop permits 48 px of drift.
                        val maxMove =
                            if (videoMode) touchSlopPx * 6f else touchSlopPx
                        if (hypot(totalX, totalY) > maxMove) {
                            slopCancelledLong = true
                            longJob.cancel()
                        }
                    } else {
                        // The lock is sticky: once totalX passes -lockLeftPx it stays set even if
                        // the finger moves back right.
                        if (videoMode && totalX < -lockLeftPx) {
                            lockSticky = true
                        }
                        onHoldDrag(totalY, totalX)
                    }
                    // In photo mode, moves stay unconsumed until the hold starts, so other
                    // handlers still see them.
                    if (videoMode) {
                        change.consume()
                    } else if (longFired) {
                        change.consume()
                    }
                    // A release ends the loop, and the finally block then decides the outcome.
                    if (!change.pressed) break
                }
            } finally {
                // Stops a still-pending timer so that a hold cannot start after the gesture has
                // ended.
                longJob.cancel()
                if (longFired) {
                    val cancelled =
                        if (videoMode) {
                            // A locked video recording is never cancelled by the upward slide;
                            // the second argument reports that lock.
                            totalY < -cancelUpPx && !lockSticky
                        } else {
                            totalY < -cancelUpPx
                        }
                    onHoldEnd(cancelled, videoMode && lockSticky)
                } else if (!slopCancelledLong && hypot(totalX, totalY) <= touchSlopPx) {
                    onQuickTap()
                }
            }
        }
    }
