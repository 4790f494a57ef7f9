/*
 * Renders the voice recording HUD inside an animated visibility scope from the elapsed seconds,
 * the wave bars and the drag highlight flag.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
internal fun AnimatedVisibilityScope.voiceRecordingHudContent(
    waveBars: SnapshotStateList<Int>,
    micDragHighlight: Boolean,
    recordSeconds: MutableIntState,
) {
    // toList passes a copy of the observable list rather than the list itself.
    VoiceRecordingHud(timeSeconds = recordSeconds.intValue, waveBars.toList(), micDragHighlight)
}
