/*
 * Delegates postal JSON import to the activity's repository, returning its Int result.
 */
package ru.lormetor.unlimited

internal suspend fun importPostalJson(
    activity: MainActivity,
    json: String,
): Int = activity.repo.importPostalJson(json)
