/*
 * Shows a developer diagnostics screen that polls the messenger repository for MQTT and
 * chunk-cache state and renders it as text. One coroutine tied to the screen refreshes five state
 * holders every two seconds, and the column below reads those holders, so each refresh recomposes
 * the affected lines. Format versions and fixed constants are passed straight into string
 * resources and do not change while the screen is open. A button copies a text report from the
 * repository to the clipboard and briefly shows a confirmation.
 */
package ru.lormetor.unlimited.ui

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessageEnvelope
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.data.PostalImportExport
import ru.lormetor.unlimited.online.OnlineMqttRelay

@Composable
fun DevDiagnosticsScreen(
    repo: MessengerRepository,
    nav: NavHostController,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Byte count, queue size and retry count start at zero, and the first loop pass replaces them
    // right away; only the error and connection values are read from the repository during the
    // first composition.
    var chunkBytes by remember { mutableLongStateOf(0L) }
    var mqttErr by remember { mutableStateOf(repo.mqttLastErrorSnapshot()) }
    var mqttConnected by remember { mutableStateOf(repo.mqttIsConnected()) }
    var outboundQueue by remember { mutableIntStateOf(0) }
    var publishRetries by remember { mutableLongStateOf(0L) }
    var reportCopied by remember { mutableStateOf(false) }
    // The Unit key starts this loop once, when the screen enters composition, and cancels it when
    // the screen leaves. There is no exit condition; cancellation stops the loop at the delay.
    // Values can be up to 2000 ms old.
    LaunchedEffect(Unit) {
        while (true) {
            chunkBytes = repo.mqttInboundChunkCacheBytes()
            mqttErr = repo.mqttLastErrorSnapshot()
            mqttConnected = repo.mqttIsConnected()
            outboundQueue = repo.mqttOutboundQueueInflightCount()
            publishRetries = repo.mqttPublishRetryAttemptsSession()
            // The delay also suspends the loop between reads; without it the loop would never
            // yield and would re-read the repository continuously.
            delay(2000)
        }
    }
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.create_wizard_back))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.dev_diagnostics_protocol), style = MaterialTheme.typography.titleMedium)
            // Format versions passed as the format arguments of the protocol text; they must match
            // the number and order of placeholders in the string resource, or formatting fails or
            // shows the wrong values.
            Text(
                stringResource(
                    R.string.dev_diagnostics_protocol_body,
                    MessageEnvelope.ENVELOPE_VERSION,
                    OnlineMqttRelay.WIRE_V,
                    1,
                    PostalImportExport.POSTAL_V2,
                    PostalImportExport.CHAT_BACKUP_V1,
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Both numbers are literals rather than values read from the repository, so this line
            // shows them as they are even if other code changes.
            Text(
                stringResource(
                    R.string.dev_diagnostics_chunk_const,
                    65536,
                    393216,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(stringResource(R.string.dev_diagnostics_mqtt), style = MaterialTheme.typography.titleMedium)
            // Picks between two fixed strings on each recomposition, so the label follows the
            // connection flag within one polling interval.
            Text(
                if (mqttConnected) {
                    stringResource(R.string.dev_diagnostics_mqtt_state_connected)
                } else {
                    stringResource(R.string.dev_diagnostics_mqtt_state_disconnected)
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                stringResource(R.string.dev_diagnostics_outbound_queue, outboundQueue),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                stringResource(R.string.dev_diagnostics_publish_retries, publishRetries),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The delegated state cannot be smart-cast, so a local copy is checked for null and
            // then used. A non-null snapshot supplies its first and second components to the error
            // text.
            val mqttErrSnap = mqttErr
            if (mqttErrSnap != null) {
                Text(
                    stringResource(
                        R.string.dev_diagnostics_mqtt_last,
                        mqttErrSnap.first,
                        mqttErrSnap.second,
                    ),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                Text(
                    stringResource(R.string.dev_diagnostics_mqtt_none),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(stringResource(R.string.dev_diagnostics_chunks), style = MaterialTheme.typography.titleMedium)
            // The same byte count fills two placeholders, once as platform-formatted size text and
            // once as the raw number. The size text depends on locale and platform version.
            Text(
                stringResource(
                    R.string.dev_diagnostics_chunks_size,
                    Formatter.formatFileSize(context, chunkBytes),
                    chunkBytes,
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Each click starts its own coroutine in the screen's scope. If a second click comes
            // 1000 ms after the first, the first coroutine clears the flag at 2200 ms, which hides
            // the confirmation before the second coroutine clears it again at 3200 ms.
            TextButton(
                onClick = {
                    scope.launch {
                        // The report is built when the click happens, separately from the polled
                        // values above, so it can differ from what the screen currently shows.
                        clipboard.setText(AnnotatedString(repo.buildDevDiagnosticsReport()))
                        reportCopied = true
                        delay(2200)
                        reportCopied = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.dev_diagnostics_copy_report))
            }
            // Stays visible while the flag is true, which is about 2200 ms after a single click,
            // unless the screen leaves composition and the scope cancels the reset.
            if (reportCopied) {
                Text(
                    stringResource(R.string.dev_diagnostics_report_copied),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Static hint text placed after the report button.
            Text(
                stringResource(R.string.dev_diagnostics_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
