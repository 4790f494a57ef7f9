/*
 * Import result: success with a count, cancellation, nothing to import, or an error with a
 * message.
 */
package ru.lormetor.unlimited.data

/** Результат импорта. */
sealed class PostalImportOutcome {
    data class Success(val count: Int) : PostalImportOutcome()
    data object Cancelled : PostalImportOutcome()
    data object Empty : PostalImportOutcome()
    data class Error(val message: String) : PostalImportOutcome()
}
