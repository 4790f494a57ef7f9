/*
 * Shows the identity-key backup controls as a full-width card inside a lazy list. The class keeps
 * the context, coroutine scope, repository, clipboard, export file launcher and five mutable
 * states, and its invoke passes all of them unchanged to IdentityBackupCardContent. The states
 * come from the caller, so this class holds no state of its own.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.lormetor.unlimited.data.MessengerRepository

/** Карточка экспорта и импорта ключа личности в LazyColumn настроек. */
internal class IdentityBackupCardItem(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val repo: MessengerRepository,
    private val clipboard: ClipboardManager,
    private val identityExportFileLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val identityExportPwd: MutableState<String>,
    private val status: MutableState<String>,
    private val identityImportJson: MutableState<String>,
    private val identityImportPwd: MutableState<String>,
    private val identityImportConfirm: MutableState<Boolean>,
) {
    /**
     * The operator lets an instance be called like a function with a LazyItemScope; that argument
     * is accepted but never read.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") item: LazyItemScope,
    ) {
        // Spans the list width, and the 10 dp bottom padding separates it from the next item.
        Card(modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)) {
            // Each of the ten values is passed by name, so a new content parameter also needs a
            // matching constructor field here.
            IdentityBackupCardContent(
                ctx = ctx,
                scope = scope,
                repo = repo,
                clipboard = clipboard,
                identityExportFileLauncher = identityExportFileLauncher,
                identityExportPwd = identityExportPwd,
                status = status,
                identityImportJson = identityImportJson,
                identityImportPwd = identityImportPwd,
                identityImportConfirm = identityImportConfirm,
            )
        }
    }
}
