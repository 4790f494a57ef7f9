/*
 * Shows a dialog that adds a contact from a pasted public key or scanned QR text, with an optional
 * display name and a trust-on-first-use choice. On confirm, it looks for a 64-character hex run
 * standing alone in the text. If one is found, only that run is passed on; otherwise the whole
 * text goes to the repository's addContact. That call runs on the IO dispatcher. Success closes
 * the dialog, while an IllegalArgumentException keeps it open and shows the exception's message
 * under the key field.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository

/** A 64-hex key standing alone, as it sits inside a link read from a QR code. */
private val KeyInText = Regex("(?<![0-9a-fA-F])[0-9a-fA-F]{64}(?![0-9a-fA-F])")

/**
 * Adds a contact by its public key or the text of its QR code. Trust on first use marks the key as
 * verified at once. A rejected key keeps the dialog open with the repository's message.
 */
@Composable
fun AddContactDialog(repo: MessengerRepository, onDismiss: () -> Unit) {
    // Tied to the dialog's composition, so a pending add is cancelled if the dialog leaves the
    // screen.
    val scope = rememberCoroutineScope()
    var keyText by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var tofu by remember { mutableStateOf(false) }
    // Non-null marks the key field as in error and shows this text as its supporting line.
    var error by remember { mutableStateOf<String?>(null) }
    // For a link like "x?k=" followed by 64 hex characters, the lookarounds match exactly that
    // key. A run of 65 hex characters matches nothing, so the raw text is sent and the repository
    // decides.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.home_fab_add_contact)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Any edit clears the error, so a stale message never sits under new input.
                OutlinedTextField(
                    value = keyText,
                    onValueChange = {
                        keyText = it
                        error = null
                    },
                    label = { Text(stringResource(R.string.add_contact_field_key_or_qr)) },
                    isError = error != null,
                    supportingText = error?.let { e -> { Text(e) } },
                    maxLines = 4,
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.public_catalog_display_label)) },
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The TOFU flag is passed as-is to addContact, which decides what marking the
                    // key verified involves.
                    Checkbox(checked = tofu, onCheckedChange = { tofu = it })
                    Text(stringResource(R.string.add_contact_tofu_checkbox))
                }
                Text(
                    stringResource(R.string.add_contact_tofu_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val key = KeyInText.find(keyText)?.value ?: keyText
                scope.launch {
                    // Only IllegalArgumentException is caught here, so other failures are not
                    // turned into a field error.
                    try {
                        // The repository call runs on the IO dispatcher, keeping the main thread
                        // free during the insert.
                        withContext(Dispatchers.IO) { repo.addContact(key, name, tofu) }
                        // Reached only after addContact returns normally, back on the composition
                        // scope.
                        onDismiss()
                    } catch (e: IllegalArgumentException) {
                        error = e.message
                    }
                }
            }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
    )
}
