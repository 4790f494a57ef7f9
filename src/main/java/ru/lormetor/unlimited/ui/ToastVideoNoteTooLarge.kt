package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast

import ru.lormetor.unlimited.R

/** Tells the user that the recorded video note is over the size limit (32). */
internal fun toastVideoNoteTooLarge(context: Context) {
    // The 32 fills the string's format argument and must match the size cap used when checking the
    // note.
    Toast.makeText(
        context,
        context.getString(R.string.vnote_too_large, 32),
        Toast.LENGTH_LONG
    ).show()
}
