/*
 * Renames the contact for a peer through the repository and closes the rename dialog on success.
 * On failure the dialog stays open and the error message, or a fallback text, is shown as a long
 * toast.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.lormetor.unlimited.data.MessengerRepository

internal class RenameChatAction(
    private val repo: MessengerRepository,
    private val peer: String,
    private val name: String,
    private val renameChatOpen: MutableState<Boolean>,
    private val context: Context,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            repo.renameContact(peer, name)
            renameChatOpen.value = false
        } catch (e: Throwable) {
            Toast.makeText(context, e.message ?: "Ошибка", Toast.LENGTH_LONG).show()
        }
    }
}
