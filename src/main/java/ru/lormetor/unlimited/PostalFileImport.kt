package ru.lormetor.unlimited

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import ru.lormetor.unlimited.data.PostalImportOutcome

/**
 * Imports a postal file from [uri] through the repository, shows progress,
 * and reports the outcome as a toast.
 */
internal suspend fun MainActivity.importPostalFile(
    uri: Uri,
    ctx: Context,
    importIndeterminate: MutableState<Boolean>,
    importFraction: MutableState<Float>,
    importVisible: MutableState<Boolean>,
) {
    // Any exception from the import becomes an Error outcome (the cancel button's cancellation a
    // Cancelled one), so the progress bar is still hidden and a toast is always shown.
    val out = runCatching {
        // Captured so the cancel check can run from a plain callback.
        val scopeContext = currentCoroutineContext()
        repo.importPostalFromUri(
            cr = ctx.contentResolver,
            uri = uri,
            onProgress = { p ->
                if (p < 0f) {
                    // A negative progress value means the total size is unknown, so the bar
                    // switches to indeterminate mode.
                    importIndeterminate.value = true
                } else {
                    importIndeterminate.value = false
                    importFraction.value = p
                }
            },
            isCancelled = { !scopeContext.isActive },
        )
    }.getOrElse { if (it is CancellationException) PostalImportOutcome.Cancelled else PostalImportOutcome.Error(it.message ?: it.toString()) }
    // Hidden before the toast on every outcome, including cancel and failure.
    importVisible.value = false
    val msg = when (out) {
        is PostalImportOutcome.Success -> getString(R.string.postal_import_ok_count, out.count)
        is PostalImportOutcome.Empty -> getString(R.string.postal_import_zero_messages)
        is PostalImportOutcome.Error -> out.message.ifBlank { getString(R.string.postal_import_file_read_fail) }
        is PostalImportOutcome.Cancelled -> getString(R.string.postal_import_cancelled)
    }
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
