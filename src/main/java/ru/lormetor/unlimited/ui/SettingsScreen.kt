/*
 * Builds the settings screen as one scrolling list of cards under section headers, with a shared
 * status line in the bottom bar. State that must outlive a card scrolling away is created here and
 * passed down, because lazy items drop their own remembered state when they leave the list. That
 * state includes drafts, dialog flags, the rotation phase and the storage figures. Cards report
 * results by writing the shared status string. Long work runs in the screen's coroutine scope, so
 * it is cancelled when the screen leaves composition.
 */
package ru.lormetor.unlimited.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.security.AppLockStore
import ru.lormetor.unlimited.ui.theme.ThemeMode

/**
 * Settings, in the sections of the settings_menu_* strings: account (key, backup, rotation, app
 * lock, public catalog), appearance, messaging (online, photos, notifications, storage), offline
 * (postal packages, BLE relay) and guide (about, diagnostics). Every message goes to [status],
 * shown under the list.
 */
@Composable
fun SettingsScreen(
    repo: MessengerRepository,
    nav: NavHostController,
    onImportPostal: suspend (String) -> Int,
    onRequestImportPostalFile: () -> Unit,
    onOpenBleSendPostal: () -> Unit,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Empty means no message, and the bottom bar stays hidden until a card writes one.
    val status = remember { mutableStateOf("") }

    val identityExportPwd = remember { mutableStateOf("") }
    val identityImportJson = remember { mutableStateOf("") }
    val identityImportPwd = remember { mutableStateOf("") }
    val identityImportConfirm = remember { mutableStateOf(false) }
    // The picker saves an encrypted identity export. The password is read from identityExportPwd
    // when the user has chosen a file, not when the picker opened, so whatever is typed at that
    // moment is used. A cancelled picker gives a null uri, and nothing happens.
    val identityExportFileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) {
            scope.launch {
                // Any failure, including an export error or a null output stream turned into an
                // exception by !!, makes ok false and shows the fail message instead of crashing.
                val ok = runCatching {
                    val json = repo.exportIdentityEncryptedJson(identityExportPwd.value)
                    // The write runs on the IO dispatcher, and use closes the stream even if
                    // writing throws.
                    withContext(Dispatchers.IO) { ctx.contentResolver.openOutputStream(uri)!!.use { it.write(json.toByteArray()) } }
                }.isSuccess
                status.setSettingsStatus(ctx.getString(if (ok) R.string.settings_identity_export_file_ok else R.string.settings_identity_export_file_fail))
            }
        }
    }

    // Created once and kept for as long as the screen stays composed.
    val lockStore = remember { AppLockStore.create(ctx) }
    // Every write to the store bumps the revision, so the card re-reads the flags.
    val lockRevision by lockStore.settingsRevision.collectAsState()
    // Holds, in order, lock enabled, PIN configured and biometric unlock enabled. AppLockItem
    // takes the third value as its last argument, not as its third.
    val lockFlags = remember(lockRevision) {
        Triple(lockStore.isLockEnabled(), lockStore.hasPinConfigured(), lockStore.isBiometricUnlockEnabled())
    }
    val pinSetupDraft = remember { mutableStateOf("") }
    val pinSetupConfirmDraft = remember { mutableStateOf("") }
    val pinSetupOpen = remember { mutableStateOf(false) }
    val disableAppLockConfirm = remember { mutableStateOf(false) }

    // A granted permission changes nothing here; only a refusal is reported.
    val notifPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) status.setSettingsStatus(ctx.getString(R.string.settings_notif_system_denied))
    }
    // These are read from the repository once, when the screen first composes, and the cards then
    // update them together with the repository.
    val notifEnabled = remember { mutableStateOf(repo.notificationsEnabled) }
    val notifSound = remember { mutableStateOf(repo.notificationSound) }
    val onlineMessaging = remember { mutableStateOf(repo.isOnlineMessagingEnabled()) }
    val photoSendQuality = remember { mutableStateOf(repo.photoSendQuality()) }

    // Null until the first measurement finishes, and StorageCard shows no size rows while it is
    // null.
    val storage = remember { mutableStateOf<MessengerRepository.StorageUsage?>(null) }
    val attachPurgeDays = remember { mutableIntStateOf(repo.attachmentAutoPurgeMaxAgeDays) }
    val purgeStats = remember { mutableStateOf(repo.lastAttachmentPurge()) }
    // Keyed on Unit, so storage is measured once per visit to the screen.
    LaunchedEffect(Unit) { storage.value = repo.measureStorageUsage() }
    // A purge re-measures the storage, so the last run is read again after it.
    LaunchedEffect(storage.value) { purgeStats.value = repo.lastAttachmentPurge() }

    // Kept here so that a half-finished rotation dialog survives the card scrolling out of view.
    val keyRotationPhase = remember { mutableStateOf(KeyRotationPhase.Idle) }
    val importText = remember { mutableStateOf("") }
    val importOpen = remember { mutableStateOf(false) }

    Scaffold(
        topBar = { CenterAlignedTopAppBar(title = {}, navigationIcon = { SettingsBackButton(nav) }) },
        bottomBar = {
            if (status.value.isNotEmpty()) {
                Text(status.value, Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
            }
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            section(R.string.settings_menu_account)
            item { AccountCard(repo, clipboard, status) }
            item {
                // This helper, like the other ones called with (this), returns a function that is
                // then invoked with the item scope as its receiver.
                IdentityBackupCardItem(
                    ctx, scope, repo, clipboard, identityExportFileLauncher, identityExportPwd, status,
                    identityImportJson, identityImportPwd, identityImportConfirm,
                )(this)
            }
            item { KeyRotationCard(repo, scope, status, keyRotationPhase) }
            item {
                AppLockItem(
                    lockFlags.first, lockFlags.second, lockStore, pinSetupDraft, pinSetupConfirmDraft,
                    pinSetupOpen, disableAppLockConfirm, lockFlags.third,
                )
            }
            item { PublicCatalogCard(repo, scope, status) }
            section(R.string.settings_menu_appearance)
            item { ThemeCard(themeMode, onThemeModeChange) }
            section(R.string.settings_menu_messaging)
            item { SettingsOnlineCardItem(repo, ctx, onlineMessaging, status)(this) }
            item { PhotoSendQualityItem(repo, ctx, photoSendQuality, status)(this) }
            item { NotificationsItem(ctx, repo, notifPermLauncher, notifEnabled, status, notifSound) }
            item { StorageCard(repo, scope, storage, status) }
            item { SettingsAttachItem(scope, ctx, repo, attachPurgeDays, purgeStats, status, storage)(this) }
            section(R.string.settings_menu_offline)
            item { OfflineCard(repo, status, importText, importOpen, onImportPostal, onRequestImportPostalFile, onOpenBleSendPostal) }
            section(R.string.settings_menu_guide)
            item { GuideCard(nav) }
        }
    }
}

/**
 * Each header is its own lazy item, placed before the cards of its section.
 */
private fun LazyListScope.section(title: Int) {
    item {
        Text(
            stringResource(title),
            Modifier.padding(top = 8.dp, bottom = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
