/*
 * Draws a right-aligned row of two filter chips that toggle the archived and blocked flags the
 * caller reads. Turning one chip on turns the other off, while turning one off leaves the other
 * alone, so both can be off but these clicks never leave both on. Each chip shows as selected
 * straight from its state, so writes here recompose the chips and any other reader.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.lormetor.unlimited.R

/**
 * Both states belong to the caller; this class only reads and flips them.
 */
class HomeScreenFilterChips(
    private val showArchivedHome: MutableState<Boolean>,
    private val showBlockedHome: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The row fills the width and spaces the chips 8dp apart, pushed to the end, with 8dp
        // below.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // Example: archived false and blocked true; a click sets archived to true, and blocked
            // to false.
            FilterChip(
                selected = showArchivedHome.value,
                onClick = {
                    showArchivedHome.value = !showArchivedHome.value
                    if (showArchivedHome.value) showBlockedHome.value = false
                },
                label = { Text(stringResource(R.string.home_toggle_archived)) },
            )
            // Mirror of the archived chip: blocked true, archived false gives archived false,
            // blocked true after a click on blocked; a click that turns blocked off leaves
            // archived unchanged.
            FilterChip(
                selected = showBlockedHome.value,
                onClick = {
                    showBlockedHome.value = !showBlockedHome.value
                    if (showBlockedHome.value) showArchivedHome.value = false
                },
                label = { Text(stringResource(R.string.home_toggle_blocked)) },
            )
        }
    }
}
