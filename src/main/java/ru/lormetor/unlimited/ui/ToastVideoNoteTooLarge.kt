package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast

import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessageEnvelope

/** Tells the user that the recorded video note is over the size limit (in MiB). */
internal fun toastVideoNoteTooLarge(context: Context) {
    // The limit in MiB fills the string's format argument; it is the same cap the note is checked
    // against.
    Toast.makeText(
        context,
        context.getString(R.string.vnote_too_large, MessageEnvelope.MAX_ATTACHMENT_BYTES / 1024 / 1024),
        Toast.LENGTH_LONG
    ).show()
}
