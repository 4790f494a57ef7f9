package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException

import androidx.compose.runtime.MutableState

import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.ContactEntity
import ru.lormetor.unlimited.data.MessengerRepository

/**
 * Stores the edited tag text for this group's public key, then shows a short confirmation toast.
 * A failure from the repository call is shown instead.
 */
suspend fun saveGroupProfileTags(
    context: Context,
    repository: MessengerRepository,
    contact: ContactEntity,
    tagsEdit: MutableState<String>,
) {
    runCatching {
        repository.setPeerSubscriptionTags(contact.publicKeyHex, tagsEdit.value)
    }.onFailure { e ->
        if (e is CancellationException) throw e
        Toast.makeText(context, e.message ?: e.toString(), Toast.LENGTH_SHORT).show()
        return
    }
    Toast.makeText(
        context,
        context.getString(R.string.group_profile_tags_saved),
        Toast.LENGTH_SHORT,
    ).show()
}
