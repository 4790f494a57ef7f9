/*
 * Collects the activity's open-chat requests into a navigating OpenChatCollector, suspending while
 * collection runs.
 */
package ru.lormetor.unlimited

import androidx.navigation.NavHostController

internal suspend fun openChatRequestsCollector(
    activity: MainActivity,
    nav: NavHostController,
) {
    activity.openChatRequests.collect(OpenChatCollector(nav))
}
