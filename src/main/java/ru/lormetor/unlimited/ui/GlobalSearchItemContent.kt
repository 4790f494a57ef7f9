/*
 * Renders the global-search subscription hit at a lazy-list index as a clickable row, whose click
 * handler comes from searchHitClick with the hit's URL-encoded public key.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import ru.lormetor.unlimited.data.MessengerRepository

internal class GlobalSearchItemContent(
    private val items: List<MessengerRepository.SubscriptionSearchHit>,
    private val navController: NavHostController,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val h = items[index]
        val enc = URLEncoder.encode(h.publicKeyHex, StandardCharsets.UTF_8.name())
        // Keyed on navController and enc, so recompositions reuse one click lambda until either
        // changes.
        val onClick = remember(navController, enc) { searchHitClick(navController, enc) }
        ListItem(
            headlineContent = { SubscriptionHitHeadline(h) },
            supportingContent = { SubscriptionHitSupporting(h) },
            modifier = Modifier.clickable(onClick = onClick),
        )
    }
}
