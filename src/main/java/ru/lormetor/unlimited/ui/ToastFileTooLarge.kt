/*
 * Shows a long toast with a fixed file-size-limit message.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast

fun toastFileTooLarge(context: Context) {
    Toast.makeText(context, "Файл больше 32 МБ", Toast.LENGTH_LONG).show()
}
