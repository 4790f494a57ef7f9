/*
 * Shows a long toast with the error's message, or a fallback text.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast

fun toastSendError(context: Context, error: Throwable) {
    Toast.makeText(context, error.message ?: "Не удалось отправить", Toast.LENGTH_LONG).show()
}
