/*
 * Scrolls the message list to the message that a reply points at. It looks up the target's index
 * among the displayed messages by id and, when found, animates the list there in a coroutine,
 * after shifting the index past the header rows.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.lormetor.unlimited.data.MessageEntity

internal class ScrollToReplyTarget(
    private val displayedMessages: List<MessageEntity>,
    private val scope: CoroutineScope,
    private val rid: String,
    private val listState: LazyListState,
    private val pinnedMessages: State<List<MessageEntity>>,
    private val searchQuery: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val ix = displayedMessages.indexOfFirst { it.id == rid }
        // A target id that is absent from the displayed messages is ignored, and nothing scrolls.
        if (ix >= 0) {
            scope.launch {
                // Skip the leading pinned and search rows placed before the messages in the list
                val pinOff = if (pinnedMessages.value.isNotEmpty()) 1 else 0
                val q = searchQuery.value.trim()
                val searchRowOffset = if (q.isBlank()) 0 else if (displayedMessages.isEmpty()) 1 else 0
                // For example, with pinned messages present and the target at index 3, the list
                // scrolls to item 4.
                listState.animateScrollToItem(pinOff + searchRowOffset + ix)
            }
        }
    }
}
