/*
 * Places two icon buttons in a top bar that move to other screens by route string through the
 * NavHostController passed in. The search button navigates to "global_search" and the settings
 * button to "settings", each with default navigation options.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import ru.lormetor.unlimited.R

class HomeScreenTopBarActions(
    private val nav: NavHostController,
) {
    @Composable
    fun RowScope.Actions() {
        // Calls navigate with only the route, so every tap adds a new back-stack entry.
        IconButton(onClick = { nav.navigate("global_search") }) {
            Icon(Icons.Default.Search, contentDescription = stringResource(R.string.home_global_search_cd))
        }
        IconButton(onClick = { nav.navigate("settings") }) {
            // Unlike the search icon, this icon has a null content description.
            Icon(Icons.Default.Settings, contentDescription = null)
        }
    }
}
