package ru.lormetor.unlimited.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.ui.theme.ThemeMode

// TODO placeholder until the screen is written
@Composable
fun SettingsScreen(repo: MessengerRepository, nav: NavHostController, onImportPostal: suspend (String) -> Int, onRequestImportPostalFile: () -> Unit, onOpenBleSendPostal: () -> Unit, themeMode: ThemeMode, onThemeModeChange: (ThemeMode) -> Unit) {
    Text("SettingsScreen")
}
