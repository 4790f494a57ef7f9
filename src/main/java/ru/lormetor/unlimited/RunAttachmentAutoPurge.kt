/*
 * Runs the repository's attachment auto-purge and returns any exception as a failed Result.
 */
package ru.lormetor.unlimited

internal suspend fun runAttachmentAutoPurge(
    activity: MainActivity,
): Result<Unit> = activity.runCatching {
    activity.repo.maybeRunAttachmentAutoPurge()
}
