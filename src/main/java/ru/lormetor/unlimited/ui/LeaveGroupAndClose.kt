package ru.lormetor.unlimited.ui

import android.content.Context
import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.data.leaveGroup

/**
 * The "left" toast and onBack run once leaving succeeded; a failure is shown and the screen stays.
 */
suspend fun leaveGroupAndClose(
                                context: Context,
                                onBack: () -> Unit,
                                repo: MessengerRepository,
                                groupId: String
) {
    // Cancellation is passed on, not shown.
    try {
        repo.leaveGroup(groupId)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Toast.makeText(context, e.message ?: e.toString(), Toast.LENGTH_SHORT).show()
        return
    }
    Toast.makeText(context, context.getString(R.string.group_info_left), Toast.LENGTH_SHORT).show()
    onBack()
}
