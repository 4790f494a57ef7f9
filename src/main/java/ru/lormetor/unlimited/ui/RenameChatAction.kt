package ru.lormetor.unlimited.ui

import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.data.MessengerRepository

internal class RenameChatAction(
    private val repo: MessengerRepository,
    private val peer: String,
    private val name: String,
    private val renameChatOpen: MutableState<Boolean>,
    private val context: android.content.Context,
) {
    /**
     * The dialog stays open when renaming fails, so the user can retry after the toast; it closes
     * only on success.
     */
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        try {
            repo.renameContact(peer, name)
            renameChatOpen.value = false
        } catch (e: Throwable) {
            android.widget.Toast.makeText(context, e.message ?: "Ошибка", android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
