/*
 * Each emitted open-chat request becomes a navigation to route chat/{peer}/{focus}.
 */
package ru.lormetor.unlimited

import androidx.navigation.NavHostController
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.flow.FlowCollector

/** Навигация в чат по запросам из openChatRequests. */
internal class OpenChatCollector(
    private val nav: NavHostController,
) : FlowCollector<MainActivity.OpenChatRequest> {
    override suspend fun emit(value: MainActivity.OpenChatRequest) {
        // A null or blank focus id becomes "_", keeping the route's second segment non-empty.
        val focus = value.focusMessageId?.trim()?.takeIf { it.isNotEmpty() } ?: "_"
        // Encoding keeps characters such as "/" in peerNorm from splitting the route.
        val enc = URLEncoder.encode(value.peerNorm, StandardCharsets.UTF_8.name())
        nav.navigate("chat/$enc/$focus") {
            launchSingleTop = true
        }
    }
}
