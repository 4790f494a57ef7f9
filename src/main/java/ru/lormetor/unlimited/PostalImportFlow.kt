/*
 * Turns each postal JSON payload emitted by the activity into a repository import on the IO
 * dispatcher and reports the outcome in a long toast. Collection uses collectLatest, so a payload
 * that arrives mid-import cancels the one still running.
 */
package ru.lormetor.unlimited

import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

suspend fun postalImportFlow(
        activity: MainActivity,
        ready: MutableState<Boolean>,
        bootstrapError: MutableState<String?>,
    ) {
        // Does nothing until bootstrap is ready and error-free; both flags are read only once, at
        // entry.
        if (!ready.value || bootstrapError.value != null) return
        activity.postalImports.collectLatest { json ->
            val r =
                runCatching {
                    withContext(Dispatchers.IO) {
                        activity.repo.importPostalJson(json)
                    }
                }
            // A newer payload cancels this import; the cancellation goes on instead of a failure toast.
            r.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            // A failure shows its own message or the generic text; on success a count of 3 shows
            // the count string, while 0 shows the zero-messages text.
            val msg =
                r.exceptionOrNull()?.let { it.message ?: activity.getString(R.string.postal_import_fail_generic) }
                    ?: run {
                        val n = r.getOrThrow()
                        if (n > 0) {
                            activity.getString(R.string.postal_import_ok_count, n)
                        } else {
                            activity.getString(R.string.postal_import_zero_messages)
                        }
                    }
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        }
    }
