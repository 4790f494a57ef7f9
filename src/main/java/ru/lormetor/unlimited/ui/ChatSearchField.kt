/*
 * Shows a single-line outlined text field bound to a caller-owned query state, so each keystroke
 * is written straight back into that state for any code that reads it.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChatSearchField(
    private val searchQuery: MutableState<String>,
) {
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = remember(searchQuery) { { searchQuery.value = it } },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            singleLine = true,
            placeholder = { Text("Поиск в чате") },
        )
    }
}
