/*
 * Stores the message in actionsFor when invoked, making it the target for message actions.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.runtime.MutableState
import ru.lormetor.unlimited.data.MessageEntity

internal class OpenMessageActions(
    private val msg: MessageEntity,
    private val actionsFor: MutableState<MessageEntity?>,
) : () -> Unit {
    override fun invoke() { actionsFor.value = msg }
}
