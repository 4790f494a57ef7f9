/*
 * Shows a long toast with a fixed too-large message from the given context.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast

internal fun attachImageTooLargeToast(context: Context) {
    Toast.makeText(context, "Снимок слишком большой", Toast.LENGTH_LONG).show()
}
