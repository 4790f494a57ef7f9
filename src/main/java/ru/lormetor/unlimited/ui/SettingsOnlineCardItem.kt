/*
 * Shows a settings card whose switch turns online messaging on or off. The switch position comes
 * from the onlineMessaging state passed in by the caller. A toggle first saves the new value
 * through the repository. It then updates that state and writes a localized confirmation into the
 * shared status state, so the caller sees both changes together.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository

/**
 * Карточка «Онлайн-режим» в списке настроек: заголовок, подсказка
 * и переключатель онлайн-сообщений.
 */
internal class SettingsOnlineCardItem(
    private val repository: MessengerRepository,
    private val context: Context,
    private val onlineMessaging: MutableState<Boolean>,
    private val status: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {

    // The 10 dp bottom padding keeps this card apart from whatever is placed below it.
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // SpaceBetween plus the weighted text column lets a long title or hint wrap, while the
            // switch keeps its own width at the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Column с весом, Switch справа.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(
                        stringResource(R.string.settings_messaging_online_title),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        stringResource(R.string.settings_messaging_online_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Reading value during composition subscribes this card, so any write to
                // onlineMessaging recomposes it and moves the switch.
                val checked = onlineMessaging.value
                // Remembered so the same callback is reused across recompositions; it is rebuilt
                // only when repository or context changes.
                val onChecked = remember(repository, context) {
                    { newValue: Boolean ->
                        // Сохраняем настройку в репозитории и сразу
                        // отражаем её в локальном состоянии переключателя.
                        repository.setOnlineMessagingEnabled(newValue)
                        // The switch is driven only by this state, so without this write it would
                        // snap back to its old position after the tap.
                        onlineMessaging.value = newValue
                        // Итог переключения пишется в локальный state status.
                        status.value = if (newValue) {
                            // For example, turning the switch on stores true and sets status to
                            // the enabled message from resources.
                            context.getString(R.string.settings_online_enabled_status)
                        } else {
                            context.getString(R.string.settings_online_disabled_status)
                        }
                    }
                }
                Switch(
                    checked = checked,
                    onCheckedChange = onChecked,
                )
            }
        }
    }
    }
}
