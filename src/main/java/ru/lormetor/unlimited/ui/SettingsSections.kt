/*
 * Defines the individual settings cards that the settings screen places in its list. Each card
 * takes its starting values from MessengerRepository, writes changes back when a button is pressed
 * and reports the outcome through the shared status string. That string also acts as a refresh
 * signal: AccountCard and KeyRotationCard re-read repository data whenever it changes. As a
 * result, an action anywhere that sets a status message makes them show fresh values. Slow actions
 * run in a coroutine scope, either passed in from the screen or, for the offline card, created by
 * the card itself.
 */
package ru.lormetor.unlimited.ui

import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.mesh.MeshPermissions
import ru.lormetor.unlimited.mesh.MeshRelayService
import ru.lormetor.unlimited.ui.theme.ThemeMode

/** The own public key and its fingerprint, with a copy button. */
@Composable
internal fun AccountCard(repo: MessengerRepository, clipboard: ClipboardManager, status: MutableState<String>) {
    val ctx = LocalContext.current
    // An import or a rotation replaces the key and reports through the status, so the key is read again then.
    val pub = remember(status.value) { repo.identity.publicKeyHex }
    // The fingerprint starts as empty text and is filled in by a coroutine that restarts whenever
    // pub changes, so a new key also gets a new fingerprint.
    val fingerprint by produceState("", pub) { value = repo.myFingerprint() }
    SettingsCard(R.string.settings_account_pubkey_title) {
        SelectionContainer { Text(pub, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) }
        Text(stringResource(R.string.contact_trust_fingerprint_label), style = MaterialTheme.typography.labelMedium)
        Text(fingerprint, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
        // Copies the full hex key, the same text shown above, and not the fingerprint.
        TextButton(onClick = {
            clipboard.setText(AnnotatedString(pub))
            status.setSettingsStatus(ctx.getString(R.string.settings_pubkey_copied))
        }) { Text(stringResource(R.string.settings_copy_pubkey)) }
    }
}

/** Key rotation: a warning, a confirmation, then the new key; the old one can be forgotten while it is kept. */
@Composable
internal fun KeyRotationCard(repo: MessengerRepository, scope: CoroutineScope, status: MutableState<String>, phase: MutableState<KeyRotationPhase>) {
    val ctx = LocalContext.current
    // Keyed on the status text, so the retained-key notice appears once a rotation reports its
    // result and disappears once clearing reports its own.
    val fallbackActive = remember(status.value) { repo.rotationStore.isValid() }
    SettingsCard(R.string.settings_key_rotation_title, R.string.settings_key_rotation_hint) {
        // Idle shows the start button, while Warning and Confirm each show a dialog. Cancel in
        // either dialog goes back to Idle, and only accepting in Confirm runs the rotation.
        when (phase.value) {
            KeyRotationPhase.Idle -> TextButton(onClick = { phase.value = KeyRotationPhase.Warning }) {
                Text(stringResource(R.string.settings_key_rotation_start))
            }
            KeyRotationPhase.Warning -> SettingsConfirm(
                R.string.settings_key_rotation_warn_title,
                R.string.settings_key_rotation_warn_body,
                R.string.settings_key_rotation_next,
                onCancel = { phase.value = KeyRotationPhase.Idle },
            ) { phase.value = KeyRotationPhase.Confirm }
            KeyRotationPhase.Confirm -> SettingsConfirm(
                R.string.settings_key_rotation_confirm_title,
                R.string.settings_key_rotation_confirm_body,
                R.string.settings_key_rotation_apply,
                onCancel = { phase.value = KeyRotationPhase.Idle },
            ) {
                // The phase is reset before the rotation is launched, so the card shows the start
                // button again while the rotation is still running.
                phase.value = KeyRotationPhase.Idle
                scope.launch { commitKeyRotationAction(repo, ctx, status) }
            }
        }
        if (fallbackActive) {
            SettingsHint(stringResource(R.string.settings_key_rotation_fallback_active))
            TextButton(onClick = {
                repo.rotationStore.clear()
                status.setSettingsStatus(ctx.getString(R.string.settings_key_rotation_clear_ok))
            }) { Text(stringResource(R.string.settings_key_rotation_clear_fallback)) }
        }
    }
}

/** The public catalog profile: hub URL (blank is the default), opt-in, username, display name and bio. */
@Composable
internal fun PublicCatalogCard(repo: MessengerRepository, scope: CoroutineScope, status: MutableState<String>) {
    val ctx = LocalContext.current
    val hubUrl = remember { mutableStateOf(repo.publicCatalogHubUrl) }
    val optIn = remember { mutableStateOf(repo.publicCatalogOptIn) }
    // publishCatalogProfile keeps the last published profile under these keys.
    val username = remember { mutableStateOf(repo.prefs.getString("catalog_username", "") ?: "") }
    val display = remember { mutableStateOf(repo.prefs.getString("catalog_display", "") ?: "") }
    val bio = remember { mutableStateOf(repo.prefs.getString("catalog_bio", "") ?: "") }
    SettingsCard(R.string.public_catalog_settings_title, R.string.public_catalog_settings_hint) {
        SettingsField(hubUrl, R.string.public_catalog_url_label, KeyboardType.Uri)
        SettingsHint(stringResource(R.string.public_catalog_url_effective_hint))
        // Shows the URL that will be used: the trimmed input, or the default when the input is
        // blank. If both are empty, no hint appears; for example, input "  " with an empty default
        // shows nothing.
        hubUrl.value.trim().ifBlank { repo.defaultPublicCatalogHubUrl }.takeIf { it.isNotEmpty() }?.let { SettingsHint(it) }
        SettingsSwitchRow(R.string.public_catalog_opt_in, null, optIn.value) { optIn.value = it }
        SettingsField(username, R.string.public_catalog_username_label, KeyboardType.Text)
        SettingsField(display, R.string.public_catalog_display_label, KeyboardType.Text)
        SettingsField(bio, R.string.public_catalog_bio_label, KeyboardType.Text, maxLines = 3)
        // The hub URL, as typed and untrimmed, and the opt-in flag are saved first, so they are
        // kept even if the username check then fails.
        TextButton(onClick = {
            repo.publicCatalogHubUrl = hubUrl.value
            repo.publicCatalogOptIn = optIn.value
            val u = repo.normalizeCatalogUsername(username.value)
            when {
                // The order matters. With opt-in off nothing is published, whatever the username.
                // With it on, a username the normalizer rejects (returns null) stops before
                // publishing.
                !optIn.value -> status.setSettingsStatus(ctx.getString(R.string.public_catalog_saved))
                u == null -> status.setSettingsStatus(ctx.getString(R.string.public_catalog_username_invalid))
                else -> scope.launch {
                    val r = runCatching { repo.publishCatalogProfile(u, display.value.trim(), bio.value.trim()) }
                    // A failure shows its exception message if it has one, else the generic
                    // failure text; success shows the published text.
                    status.setSettingsStatus(r.exceptionOrNull()?.let { it.message ?: ctx.getString(R.string.public_catalog_publish_fail) }
                        ?: ctx.getString(R.string.public_catalog_publish_ok))
                }
            }
        }) { Text(stringResource(R.string.public_catalog_save_publish)) }
    }
}

@Composable
internal fun ThemeCard(themeMode: ThemeMode, onThemeModeChange: (ThemeMode) -> Unit) {
    SettingsCard(R.string.settings_theme_title) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip compares against the themeMode passed in, so a tap moves the highlight
            // only after the caller passes back the new mode.
            for ((mode, label) in listOf(
                ThemeMode.SYSTEM to R.string.settings_theme_system,
                ThemeMode.LIGHT to R.string.settings_theme_light,
                ThemeMode.DARK to R.string.settings_theme_dark,
            )) {
                FilterChip(selected = themeMode == mode, onClick = { onThemeModeChange(mode) }, label = { Text(stringResource(label)) })
            }
        }
    }
}

/** Storage usage with clearing of the cache and of all attachments. */
@Composable
internal fun StorageCard(
    repo: MessengerRepository,
    scope: CoroutineScope,
    storage: MutableState<MessengerRepository.StorageUsage?>,
    status: MutableState<String>,
) {
    val ctx = LocalContext.current
    SettingsCard(R.string.settings_storage_title) {
        // No rows are shown until a measurement is present. Each size is formatted in short form
        // with a unit.
        storage.value?.let { u ->
            for ((label, bytes) in listOf(
                R.string.settings_storage_attachments to u.attachmentsBytes,
                R.string.settings_storage_cache to u.cacheBytes,
                R.string.settings_storage_total to u.totalBytes,
            )) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(stringResource(label))
                    Text(Formatter.formatShortFileSize(ctx, bytes))
                }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both clear helpers receive the storage state, so they can put new figures in it
            // after clearing.
            TextButton(onClick = { scope.launch { clearAppCacheAndRefresh(repo, ctx, storage, status) } }) {
                Text(stringResource(R.string.settings_storage_clear_cache))
            }
            TextButton(onClick = { scope.launch { clearAttachmentsAndRefresh(repo, ctx, storage, status) } }) {
                Text(stringResource(R.string.settings_storage_clear_media))
            }
        }
    }
}

/** Postal packages (import from text or a file) and the BLE relay (start, stop, send a package). */
@Composable
internal fun OfflineCard(
    repo: MessengerRepository,
    status: MutableState<String>,
    importText: MutableState<String>,
    importOpen: MutableState<Boolean>,
    onImportPostal: suspend (String) -> Int,
    onRequestImportPostalFile: () -> Unit,
    onOpenBleSendPostal: () -> Unit,
) {
    val ctx = LocalContext.current
    // This scope belongs to the card, so an import still running is cancelled if the card leaves
    // composition, for instance by scrolling away.
    val scope = rememberCoroutineScope()
    val bleOn = remember { mutableStateOf(repo.bleRelayEnabled) }
    // The stored flag and the button switch to on only when the service reports that it started. A
    // failed start leaves both off and shows the failure.
    val startBle = {
        if (MeshRelayService.start(ctx)) {
            repo.bleRelayEnabled = true
            bleOn.value = true
            status.setSettingsStatus(ctx.getString(R.string.settings_mesh_started))
        } else {
            status.setSettingsStatus(ctx.getString(R.string.settings_mesh_start_failed))
        }
    }
    // Every requested permission must be granted. A single refusal shows the permission message,
    // and the relay stays off.
    val blePermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.all { it }) startBle() else status.setSettingsStatus(ctx.getString(R.string.settings_mesh_need_perms))
    }
    SettingsCard(null, R.string.settings_offline_postal_hint) {
        // Switches between the text import form and the two import buttons. Cancelling closes the
        // form but keeps the typed text in importText.
        if (importOpen.value) {
            Text(stringResource(R.string.postal_import_title), style = MaterialTheme.typography.titleSmall)
            SettingsHint(stringResource(R.string.postal_import_hint))
            SettingsField(importText, R.string.postal_import_placeholder, KeyboardType.Text, maxLines = 6)
            Row {
                TextButton(onClick = { importOpen.value = false }) { Text(stringResource(R.string.forward_cancel)) }
                TextButton(onClick = { scope.launch { importPostalAction(importText, status, importOpen, onImportPostal) } }) {
                    Text(stringResource(R.string.settings_import_postal))
                }
            }
        } else {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { importOpen.value = true }) { Text(stringResource(R.string.settings_import_postal)) }
                TextButton(onClick = onRequestImportPostalFile) { Text(stringResource(R.string.settings_import_postal_file)) }
            }
        }
        SettingsHint(stringResource(R.string.settings_offline_ble_note))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Stopping turns off the service, the stored flag and the button state together, with
            // no permission check.
            if (bleOn.value) {
                TextButton(onClick = {
                    MeshRelayService.stop(ctx)
                    repo.bleRelayEnabled = false
                    bleOn.value = false
                    status.setSettingsStatus(ctx.getString(R.string.settings_ble_stopped))
                }) { Text(stringResource(R.string.settings_ble_stop)) }
            } else {
                // Only the permissions still missing are requested. With none missing, the relay
                // starts at once.
                TextButton(onClick = {
                    val missing = MeshPermissions.missingPermissions(ctx)
                    if (missing.isEmpty()) startBle() else blePermissions.launch(missing)
                }) { Text(stringResource(R.string.settings_ble_start)) }
            }
            TextButton(onClick = onOpenBleSendPostal) { Text(stringResource(R.string.settings_ble_send_postal)) }
        }
    }
}

/** How it works, about (version, package) and the diagnostics screen. */
@Composable
internal fun GuideCard(nav: NavHostController) {
    val ctx = LocalContext.current
    Column {
        SettingsCard(null) { Text(stringResource(R.string.settings_guide_body), style = MaterialTheme.typography.bodyMedium) }
        SettingsCard(R.string.settings_about_title) {
            // Read once while this card stays composed, and a missing versionName shows as empty
            // text.
            val version = remember { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName.orEmpty() }
            Text(stringResource(R.string.settings_about_version, version))
            Text(stringResource(R.string.settings_about_package, ctx.packageName))
            // Opens the diagnostics screen by its fixed route name.
            TextButton(onClick = { nav.navigate("dev_diagnostics") }) { Text(stringResource(R.string.settings_open_diagnostics)) }
        }
    }
}
