/*
 * Hands the catalog listing flag for a group to the repository and returns its Result unchanged.
 */
package ru.lormetor.unlimited.ui

import ru.lormetor.unlimited.data.MessengerRepository

suspend fun setCatalogListed(repo: MessengerRepository, groupId: String, listed: Boolean): Result<Unit> =
    repo.setGroupCatalogListed(groupId, listed)
