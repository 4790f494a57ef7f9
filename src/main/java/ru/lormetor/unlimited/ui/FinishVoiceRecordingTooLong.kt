/*
 * Shows a long toast with fixed Russian text each time it is invoked.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast

internal class FinishVoiceRecordingTooLong(
    private val context: Context,
) {
    operator fun invoke() {
        Toast.makeText(context, "Запись слишком большая", Toast.LENGTH_LONG).show()
    }
}
