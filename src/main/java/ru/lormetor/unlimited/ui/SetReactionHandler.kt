/*
 * Applies an emoji reaction to a message: each invocation launches a coroutine that asks the
 * repository to set the reaction for this peer and message id.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.data.setReaction

internal class SetReactionHandler(
    private val scope: CoroutineScope,
    private val repo: MessengerRepository,
    private val peer: String,
    private val msg: MessageEntity,
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        scope.launch {
            // Failures are caught here so they do not escape the coroutine; the exception message,
            // or a generic fallback, is shown as a toast.
            runCatching { repo.setReaction(peer, msg.id, emoji) }.onFailure {
                Toast.makeText(context, it.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
