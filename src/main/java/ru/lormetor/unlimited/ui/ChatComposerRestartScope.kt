package ru.lormetor.unlimited.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Hands the captured arguments back to the composable when its scope recomposes.
class ChatComposerRestartScope(
    val text: String,
    val onTextChange: (String) -> Unit,
    val onSend: () -> Unit,
    val onAttach: () -> Unit,
    val composerMediaMode: ComposerMediaMode,
    val onToggleMediaMode: () -> Unit,
    val isRecording: Boolean,
    val isSending: Boolean,
    val canPost: Boolean,
    val modifier: Modifier,
    val onStartRecording: () -> Unit,
    val onStopRecording: () -> Unit,
    val isEditing: Boolean,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : (Composer, Int) -> Unit {

    /**
     * Passes back the flag words from the first call with the new composer and flags. Several
     * arguments share a type, so a swapped position still compiles; keep the order identical to
     * restartChatComposer's parameters.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        restartChatComposer(
            text, onTextChange, onSend, onAttach, composerMediaMode, onToggleMediaMode, isRecording, isSending,
            canPost, modifier, onStartRecording, onStopRecording, isEditing, changed, changed1, defaults,
            composer, changedFlags
        )
    }
}
