/*
 * Shows a full-width dialog with a direct contact's profile, and formats a last-seen time. The
 * sheet reads most fields from the ContactEntity it is given. It also observes the trust ledger
 * for the peer and computes the fingerprint text once per peer. Switches write straight to the
 * contacts DAO or the repository; what they display follows the contact passed in, so they reflect
 * a change only when the caller supplies an updated entity. The private note is edited locally and
 * written once, when the sheet closes, if it changed. lastSeenText turns a millisecond timestamp
 * into a coarse relative phrase.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.text.format.DateUtils
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.ContactEntity
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.data.TrustLedgerKinds

/**
 * The profile of a direct chat's contact: last seen, key fingerprint, the verified switch with its
 * trust ledger, the private note (saved when the sheet closes), block, archive and its
 * notification choice.
 */
@Composable
internal fun ChatContactProfileSheet(repo: MessengerRepository, contact: ContactEntity, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val peer = contact.publicKeyHex
    // remember(peer) keeps one query Flow per peer across recompositions instead of starting a new
    // collection each time. The list starts empty until the first emission.
    val ledger by remember(peer) { repo.db.contactTrustLedger().observeForPeer(peer) }.collectAsState(emptyList())
    // Starts as an empty string and is recomputed when the peer changes. The repository derives
    // the fingerprint and splits it into display blocks.
    val fingerprint by produceState("", peer) { value = repo.formatFingerprintBlocks(repo.fingerprintForPublicKeyHex(peer)) }
    // Keyed only on the peer, so a new contact resets the draft, but a new note value for the same
    // peer does not overwrite what is being typed.
    var note by remember(peer) { mutableStateOf(contact.privateNote) }
    // Both the dialog's dismiss request and the close button use this, so either way of closing
    // saves the note.
    val close = {
        if (note != contact.privateNote) {
            // On the app's scope: the sheet's own ends with it as it closes.
            repo.appScope.launch {
                repo.db.contacts().updatePrivateNote(peer, note)
                // The toast is shown on the main dispatcher, whatever thread the write ran on.
                withContext(Dispatchers.Main) { Toast.makeText(context, context.getString(R.string.contact_profile_saved), Toast.LENGTH_SHORT).show() }
            }
        }
        onDismiss()
    }
    // Turning off the platform width lets the surface span the screen, less its 12dp padding.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth().padding(12.dp), shape = MaterialTheme.shapes.large) {
            // The column scrolls, so a long ledger stays reachable.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.contact_profile_title), style = MaterialTheme.typography.labelMedium)
                        Text(contact.displayName, style = MaterialTheme.typography.titleLarge)
                        Text(lastSeenText(context, contact.lastSeenOnlineAt), style = MaterialTheme.typography.bodySmall)
                    }
                    IconButton(onClick = close) { Icon(Icons.Filled.Close, stringResource(R.string.image_viewer_close_cd)) }
                }
                Text(stringResource(R.string.contact_trust_fingerprint_label), Modifier.padding(top = 12.dp), style = MaterialTheme.typography.labelMedium)
                Text(fingerprint, style = MaterialTheme.typography.bodyMedium)
                // A failure in setContactIdentityVerified is caught and reported with
                // toastSendError. The switch shows contact.identityVerified, so it changes only
                // when the caller supplies an updated contact.
                SwitchRow(stringResource(R.string.contact_trust_verified_switch), contact.identityVerified) { on ->
                    scope.launch { runCatching { repo.setContactIdentityVerified(peer, on) }.onFailure { toastSendError(context, it) } }
                }
                Text(stringResource(R.string.contact_trust_verified_hint), style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text(stringResource(R.string.contact_profile_note_label)) },
                )
                // Block and archive write directly through the contacts DAO on the sheet's own
                // scope, with no error handling.
                SwitchRow(stringResource(R.string.contact_profile_blocked), contact.blocked) { on ->
                    scope.launch { repo.db.contacts().setBlocked(peer, on) }
                }
                SwitchRow(stringResource(R.string.contact_archive_toggle_cd), contact.archived) { on ->
                    scope.launch { repo.db.contacts().setArchived(peer, on) }
                }
                // Whether to notify while archived is offered only for an archived contact.
                if (contact.archived) {
                    SwitchRow(stringResource(R.string.contact_profile_notify_archived), contact.notifyWhenArchived) { on ->
                        scope.launch { repo.db.contacts().setNotifyWhenArchived(peer, on) }
                    }
                    Text(stringResource(R.string.contact_profile_notify_archived_hint), style = MaterialTheme.typography.bodySmall)
                }
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                Text(stringResource(R.string.contact_trust_ledger_title), style = MaterialTheme.typography.titleSmall)
                for (row in ledger) {
                    // Known ledger kinds map to localized labels; any other kind is shown as its
                    // raw string.
                    val label = when (row.kind) {
                        TrustLedgerKinds.CONTACT_ADDED -> stringResource(R.string.trust_ledger_contact_added)
                        TrustLedgerKinds.PEER_KEY_CHANGED -> stringResource(R.string.trust_ledger_key_changed)
                        TrustLedgerKinds.VERIFY_ON -> stringResource(R.string.trust_ledger_verify_on)
                        TrustLedgerKinds.VERIFY_OFF -> stringResource(R.string.trust_ledger_verify_off)
                        TrustLedgerKinds.TOFU_QR -> stringResource(R.string.trust_ledger_tofu_qr)
                        else -> row.kind
                    }
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Text(label, Modifier.weight(1f))
                        // Each entry's createdAt is formatted with both date and time in the
                        // device's locale.
                        Text(
                            DateUtils.formatDateTime(context, row.createdAt, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/** "Last seen" from the time the relay last saw the contact online; 0 means never. */
internal fun lastSeenText(context: Context, lastSeenAt: Long): String {
    // Zero and negative values both mean the contact was never seen.
    if (lastSeenAt <= 0L) return context.getString(R.string.contact_last_seen_unknown)
    // A timestamp in the future is clamped to 0 minutes, so it reads as just now.
    val minutes = ((System.currentTimeMillis() - lastSeenAt) / 60_000L).coerceAtLeast(0L).toInt()
    // Integer division rounds down: 59 minutes shows minutes, 90 shows 1 hour, 3000 shows 2 days
    // (3000 / 1440).
    return when {
        minutes < 1 -> context.getString(R.string.contact_last_seen_just_now)
        minutes < 60 -> context.getString(R.string.contact_last_seen_minutes, minutes)
        minutes < 24 * 60 -> context.getString(R.string.contact_last_seen_hours, minutes / 60)
        else -> context.getString(R.string.contact_last_seen_days, minutes / (24 * 60))
    }
}
