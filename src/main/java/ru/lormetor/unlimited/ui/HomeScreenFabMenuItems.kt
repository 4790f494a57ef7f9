/*
 * Supplies three dropdown menu entries whose clicks only write to Compose state owned by the
 * caller, so the effect of each choice shows up wherever those states are read. Every click first
 * sets fabMenuExpanded to false to close the menu, then opens one flow: addOpen for the first
 * entry, or createGroupOpen for the other two, with createGroupInitialChannel telling them apart.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.lormetor.unlimited.R

/**
 * Holds no state of its own; all four MutableState objects come from the caller.
 */
class HomeScreenFabMenuItems(
    private val fabMenuExpanded: MutableState<Boolean>,
    private val addOpen: MutableState<Boolean>,
    private val createGroupInitialChannel: MutableState<Boolean>,
    private val createGroupOpen: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Items() {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.home_fab_add_contact)) },
            onClick = {
                fabMenuExpanded.value = false
                addOpen.value = true
            },
        )
        // createGroupInitialChannel is set to false before createGroupOpen, so whatever reads both
        // sees group mode as soon as the flow opens.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.home_fab_new_group)) },
            onClick = {
                fabMenuExpanded.value = false
                createGroupInitialChannel.value = false
                createGroupOpen.value = true
            },
        )
        // Same steps as the previous entry, but with createGroupInitialChannel set to true.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.home_fab_new_channel)) },
            onClick = {
                fabMenuExpanded.value = false
                createGroupInitialChannel.value = true
                createGroupOpen.value = true
            },
        )
    }
}
