package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast

import ru.lormetor.unlimited.R

/** Surfaces a video note send failure to the user. */
internal fun toastVideoNoteSendError(context: Context, error: Throwable) {
    // The exception message is preferred; the generic string is used only when it is null.
    Toast.makeText(
        context,
        (error.message ?: context.getString(R.string.vnote_send_error)),
        Toast.LENGTH_LONG
    ).show()
}
