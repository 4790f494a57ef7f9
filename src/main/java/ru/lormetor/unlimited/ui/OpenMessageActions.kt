package ru.lormetor.unlimited.ui

import ru.lormetor.unlimited.data.MessageEntity

/**
 * Callback that selects msg as the target for the actions menu; setting the state is its only
 * effect.
 */
internal class OpenMessageActions(
    private val msg: MessageEntity,
    private val actionsFor: androidx.compose.runtime.MutableState<MessageEntity?>,
) : () -> Unit {
    override fun invoke() { actionsFor.value = msg }
}
