/*
 * Shows a long toast with the failure's message, falling back to fixed Russian text when the
 * message is null.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast

internal class FinishVoiceRecordingFailed(
    private val context: Context,
    private val e: Throwable,
) {
    operator fun invoke() {
        Toast.makeText(
            context,
            e.message ?: "Не удалось отправить голосовое",
            Toast.LENGTH_LONG
        ).show()
    }
}
