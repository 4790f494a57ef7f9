/*
 * Purges a peer's attachments via the repository and reports the result by toast.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.snapshots.SnapshotStateMap

import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessageEnvelope
import ru.lormetor.unlimited.data.MessengerRepository

internal suspend fun purgeChatAttachments(
    envelopes: SnapshotStateMap<String, MessageEnvelope>,
    context: Context,
    repo: MessengerRepository,
    peer: String,
) {
    // An exception from the purge is caught; its message, or a fallback string, is toasted.
    runCatching { repo.purgeAttachmentsForPeer(peer) }
        .onSuccess { n ->
            envelopes.clear()
            // Runs after the cached envelopes are cleared; shows the purged count n.
            Toast.makeText(
                context,
                context.getString(R.string.chat_purge_attachments_done, n),
                Toast.LENGTH_LONG,
            ).show()
        }
        .onFailure { e ->
            Toast.makeText(context, e.message ?: "Ошибка", Toast.LENGTH_LONG).show()
        }
}
