/*
 * Clears a chat's history in the repository, then empties the screen's in-memory message map and
 * reply previews. Any failure is reported as a long toast.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import ru.lormetor.unlimited.data.MessageEnvelope
import ru.lormetor.unlimited.data.MessengerRepository

internal class ClearChatAction(
    private val repo: MessengerRepository,
    private val peer: String,
    private val envelopes: SnapshotStateMap<String, MessageEnvelope>,
    private val replyPreviews: MutableState<Map<String, String>>,
    private val context: Context,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            repo.clearChat(peer)
            // Local state is wiped only after repo.clearChat returns, so a failed clear leaves the
            // displayed messages and previews as they were.
            envelopes.clear()
            replyPreviews.value = emptyMap()
        } catch (e: Throwable) {
            Toast.makeText(context, e.message ?: "Ошибка", Toast.LENGTH_LONG).show()
        }
    }
}
