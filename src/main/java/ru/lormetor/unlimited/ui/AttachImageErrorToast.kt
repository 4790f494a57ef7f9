/*
 * Shows a long toast with the error's message, or "Ошибка" when it has none.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast

internal fun attachImageErrorToast(context: Context, error: Throwable) {
    Toast.makeText(context, error.message ?: "Ошибка", Toast.LENGTH_LONG).show()
}
