/*
 * Searches every stored contact by case-insensitive substring, skipping blocked ones. It stops
 * after 80 matches and adds fallback display text.
 */
package ru.lormetor.unlimited.data

/** Ищет незаблокированные контакты по имени или тегам, не более 80 результатов. */
internal suspend fun MessengerRepository.searchSubscriptionsByNameAndTags(query: String): List<MessengerRepository.SubscriptionSearchHit> {
    val q = query.trim().lowercase()
    // Without this, a blank query would match every unblocked contact.
    if (q.isEmpty()) return emptyList()
    // The sequence is lazy, so filtering stops at 80 hits, though listAll still loads all
    // contacts.
    return db.contacts().listAll().asSequence()
        .filter { c ->
            if (c.blocked) return@filter false
            // The query is already lowercased, so "ann" matches "ANNA".
            val name = c.displayName.lowercase()
            val tags = c.tags.lowercase()
            name.contains(q) || tags.contains(q)
        }
        .take(80)
        .map { c ->
            MessengerRepository.SubscriptionSearchHit(
                publicKeyHex = c.publicKeyHex,
                displayName = c.displayName.ifBlank { "${c.publicKeyHex.take(12)}…" },
                tags = c.tags.trim().ifBlank { "—" },
            )
        }
        .toList()
}
