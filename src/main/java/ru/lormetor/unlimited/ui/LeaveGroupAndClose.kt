package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.data.leaveGroup

/**
 * The "left" toast and onBack always run, even when leaving fails.
 */
suspend fun leaveGroupAndClose(
                                context: Context,
                                onBack: () -> Unit,
                                repo: MessengerRepository,
                                groupId: String
): Unit {
    // Catching Throwable also swallows coroutine cancellation, so the screen still closes
    // afterwards.
    try {
        repo.leaveGroup(groupId)
    } catch (e: Throwable) {
        // Failure is ignored; the screen closes either way.
    }
    Toast.makeText(context, context.getString(R.string.group_info_left), Toast.LENGTH_SHORT).show()
    onBack()
}
