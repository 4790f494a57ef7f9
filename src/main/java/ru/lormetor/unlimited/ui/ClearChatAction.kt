package ru.lormetor.unlimited.ui

import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.data.MessageEnvelope
import ru.lormetor.unlimited.data.MessengerRepository

internal class ClearChatAction(
    private val repo: MessengerRepository,
    private val peer: String,
    private val envelopes: androidx.compose.runtime.snapshots.SnapshotStateMap<String, MessageEnvelope>,
    private val replyPreviews: MutableState<Map<String, String>>,
    private val context: android.content.Context,
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // Local state is cleared only after the repository call returns, so a failure leaves the
        // messages and reply previews on screen and shows a toast.
        try {
            repo.clearChat(peer)
            envelopes.clear()
            replyPreviews.value = emptyMap()
        } catch (e: Throwable) {
            android.widget.Toast.makeText(context, e.message ?: "Ошибка", android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
