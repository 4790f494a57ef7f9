/*
 * Shows a modal dialog that asks the user whether to be listed in the public catalog at the
 * repository's default hub URL, and saves the choice on the repository. With the checkbox
 * unticked, the confirm button skips. Ticked, it shows username, display name and bio fields and
 * publishes them from a coroutine. Both paths set publicCatalogOnboardingDone before calling
 * onFinished, and opt-in becomes true only after publishCatalogProfile returns without throwing.
 * While publishing, busy disables both buttons, and err holds the last failure message.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository

@Composable
fun CatalogOnboardingDialog(
    repo: MessengerRepository,
    onFinished: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // All fields are remembered at function level, so unticking and then ticking the box again
    // brings back what was typed.
    var optIn by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var display by remember { mutableStateOf("") }
    var bio by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Read once when first composed, so the body text keeps this URL even if the repository value
    // changes while the dialog is open.
    val hubUrl = remember { repo.defaultPublicCatalogHubUrl }

    // The empty dismiss callback and both disabled dismiss properties mean the dialog cannot be
    // closed by back press or an outside tap; it leaves only through the paths that call
    // onFinished.
    AlertDialog(
        onDismissRequest = { },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = { Text(stringResource(R.string.catalog_onboarding_title)) },
        text = {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    stringResource(R.string.catalog_onboarding_body, hubUrl),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.catalog_onboarding_opt_in),
                        modifier = Modifier.weight(1f).padding(end = 8.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Checkbox(
                        checked = optIn,
                        onCheckedChange = { optIn = it },
                        modifier = Modifier.wrapContentWidth(),
                    )
                }
                if (optIn) {
                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it.lowercase() },
                        label = { Text(stringResource(R.string.public_catalog_username_label)) },
                        supportingText = { Text(stringResource(R.string.catalog_onboarding_username_hint)) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = display,
                        onValueChange = { display = it },
                        label = { Text(stringResource(R.string.public_catalog_display_label)) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = bio,
                        onValueChange = { bio = it },
                        label = { Text(stringResource(R.string.public_catalog_bio_label)) },
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 3,
                    )
                }
                // The error stays visible until the next confirm click, which clears it first.
                err?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                if (busy) {
                    Spacer(Modifier.height(8.dp))
                    CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    err = null
                    if (!optIn) {
                        // With no opt-in, confirm acts as the skip button, so no publish or
                        // validation happens.
                        finishSkip(repo, onFinished)
                        return@TextButton
                    }
                    val u = repo.normalizeCatalogUsername(username)
                    if (u == null) {
                        err = ctx.getString(R.string.public_catalog_username_invalid)
                        return@TextButton
                    }
                    scope.launch {
                        // Disables both buttons until the finally block runs, so a second publish
                        // cannot start while the first is pending.
                        busy = true
                        try {
                            repo.publishCatalogProfile(u, display, bio)
                            // Both flags change only after publishing succeeded. On an exception,
                            // neither flag is written and the dialog stays open so the user can
                            // retry.
                            repo.publicCatalogOptIn = true
                            repo.publicCatalogOnboardingDone = true
                            onFinished()
                        } catch (e: Exception) {
                            // Shows the exception's own message, or the generic failure string
                            // when the message is null.
                            err = e.message ?: ctx.getString(R.string.public_catalog_publish_fail)
                        } finally {
                            // Runs on both success and failure, so the buttons are enabled again
                            // either way.
                            busy = false
                        }
                    }
                },
            ) {
                Text(
                    stringResource(
                        if (!optIn) R.string.catalog_onboarding_skip
                        else R.string.catalog_onboarding_publish,
                    ),
                )
            }
        },
        dismissButton = {
            if (optIn) {
                // Shown only when opted in, because unticked the confirm button already does the
                // skip.
                TextButton(enabled = !busy, onClick = { finishSkip(repo, onFinished) }) {
                    Text(stringResource(R.string.catalog_onboarding_skip))
                }
            }
        },
    )
}

// Declines the public catalog and marks onboarding as done.
private fun finishSkip(repo: MessengerRepository, onFinished: () -> Unit) {
    repo.publicCatalogOptIn = false
    repo.publicCatalogOnboardingDone = true
    // Called after both flags are written, so the caller sees the decline already recorded.
    onFinished()
}
