/*
 * Renders the composer's media-mode toggle icon, choosing a picture and an accessibility label
 * from the current mode.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.lormetor.unlimited.R

// Shows the icon of the mode the composer switches to.
@Composable
internal fun ComposerModeIcon(composerMediaMode: ComposerMediaMode) {
    // The picture shows the other mode: Voice mode shows a camera, and VideoCircle mode shows a
    // microphone.
    val imageVector = when (composerMediaMode) {
        ComposerMediaMode.Voice -> Icons.Filled.Videocam
        ComposerMediaMode.VideoCircle -> Icons.Default.Mic
    }
    // Both whens are expressions without an else, so a new mode fails to compile until it gets
    // both an icon and a label.
    val contentDescription = when (composerMediaMode) {
        ComposerMediaMode.Voice -> stringResource(R.string.composer_mode_switch_to_video)
        ComposerMediaMode.VideoCircle -> stringResource(R.string.composer_mode_switch_to_voice)
    }
    Icon(imageVector, contentDescription)
}
