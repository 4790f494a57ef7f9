/*
 * Renders a back-arrow icon button that pops the given controller's back stack when tapped.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

@Composable
internal fun SettingsBackButton(nav: NavHostController) {
    IconButton(
        onClick = remember(nav) { { nav.popBackStack() } },
    ) {
        Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = null)
    }
}
