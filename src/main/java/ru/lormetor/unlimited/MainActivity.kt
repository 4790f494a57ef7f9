/*
 * Turns incoming intents into streams that the Compose UI reads: open-chat deep links go to
 * openChatRequests, shared plain text to postalImports, and group invite links to
 * pendingGroupInviteUri. Every intent goes through all three handlers, in onCreate and again in
 * onNewIntent, and each handler ignores intents with another action. The replaying shared flows
 * and the state flow hold values until the UI started by setContent collects them. The activity
 * also sets up edge-to-edge layout and the theme, and forwards picture-in-picture changes to
 * VideoPipBridge.
 */
package ru.lormetor.unlimited

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.lormetor.unlimited.data.GroupInviteCodec
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.ui.VideoPipBridge
import ru.lormetor.unlimited.ui.theme.MeshTheme
import ru.lormetor.unlimited.ui.theme.shouldUseDarkTheme

class MainActivity : FragmentActivity() {

    companion object {
        /**
         * Compared exactly with the incoming intent's action; such an intent also needs a
         * non-blank EXTRA_PEER_HEX, or it is dropped.
         */
        const val ACTION_OPEN_CHAT: String = "ru.lormetor.unlimited.action.OPEN_CHAT"
        const val EXTRA_PEER_HEX: String = "extra_peer_hex"
        /** Необязательный id сообщения, к которому прокрутить список после открытия чата. */
        const val EXTRA_SCROLL_TO_MESSAGE_ID: String = "extra_scroll_to_message_id"
    }

    /** Приложение, приведённое к [MeshApp]. */
    internal val meshApp: MeshApp
        get() = application as MeshApp

    /**
     * Read through the application on each access, so the activity keeps no repository reference
     * of its own.
     */
    internal val repo: MessengerRepository
        get() = meshApp.repository

    /** Системный share-target: сырой текст из другого приложения. */
    internal val postalImports = MutableSharedFlow<String>(replay = 8)

    /** Запросы на открытие чата из deep link ([ACTION_OPEN_CHAT]). */
    internal val openChatRequests = MutableSharedFlow<OpenChatRequest>(replay = 8)

    /**
     * Holds only the latest invite: a new link replaces one that is not yet handled, and assigning
     * the URI already held does not notify collectors again.
     */
    private val pendingGroupInviteUriInternal = MutableStateFlow<Uri?>(null)
    val pendingGroupInviteUri: StateFlow<Uri?> = pendingGroupInviteUriInternal.asStateFlow()
    /**
     * Resetting to null marks the invite as handled, so the same link triggers collectors again
     * the next time it arrives.
     */
    fun clearPendingGroupInviteUri() {
        pendingGroupInviteUriInternal.value = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the values are already waiting in the flows when the UI
        // starts collecting.
        handleDeepLinkIntent(intent)
        consumePostalIntent(intent)
        consumeGroupInviteIntent(intent)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        enableEdgeToEdge()
        setContent {
            // The theme key is read from the repository only when this state is first created; the
            // state is passed to OnCreateContent, so writes there re-theme the tree under
            // MeshTheme.
            val themeMode = remember { mutableStateOf(themeKeyToMode(repo.themeModeKey)) }
            val darkTheme = shouldUseDarkTheme(themeMode.value)
            // Переключаем тёмные/светлые иконки статус-бара и навигационной панели
            // в зависимости от фактически применённой темы.
            SideEffect {
                val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                insetsController.isAppearanceLightStatusBars = !darkTheme
                insetsController.isAppearanceLightNavigationBars = !darkTheme
            }
            // Запрос разрешения POST_NOTIFICATIONS — без него на Android 13+ уведомления не показываются.
            val notifPermissionLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) { /* результат не используется */ }
            MeshTheme(themeMode.value) {
                OnCreateContent(
                    activity = this@MainActivity,
                    notifPermissionLauncher = notifPermissionLauncher,
                    themeMode = themeMode,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent return this one instead of the
        // launch intent.
        setIntent(intent)
        handleDeepLinkIntent(intent)
        consumePostalIntent(intent)
        consumeGroupInviteIntent(intent)
    }

    private fun handleDeepLinkIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.action != ACTION_OPEN_CHAT) return
        val raw = intent.getStringExtra(EXTRA_PEER_HEX)?.trim()?.takeIf { it.isNotBlank() } ?: return
        // An id that is empty after trimming becomes null, which means no scroll target.
        val focus = intent.getStringExtra(EXTRA_SCROLL_TO_MESSAGE_ID)?.trim()?.takeIf { it.isNotEmpty() }
        // tryEmit never suspends: requests wait for the collector (which starts after onCreate);
        // with 8 already waiting, the oldest is dropped silently.
        openChatRequests.tryEmit(OpenChatRequest(MessengerRepository.normPub(raw), focus))
    }

    /** Системный share-target: при [Intent.ACTION_SEND] с MIME text/plain — отдаём обрезанный текст в [postalImports]. */
    private fun consumePostalIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.action != Intent.ACTION_SEND) return
        // An intent with no MIME type, or with any type other than exactly text/plain, is ignored.
        val mime = intent.type ?: return
        if (mime != "text/plain") return
        val raw = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
        if (raw.isEmpty()) return
        // Same drop rule as openChatRequests: with nine pending shares, the oldest is lost.
        postalImports.tryEmit(raw)
    }

    private fun consumeGroupInviteIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.action != Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        // Scheme and host are compared ignoring case, and the URI is kept only when both match.
        if (!uri.scheme.equals(GroupInviteCodec.INVITE_SCHEME, ignoreCase = true)) return
        if (!uri.host.equals(GroupInviteCodec.INVITE_HOST_JOIN, ignoreCase = true)) return
        pendingGroupInviteUriInternal.value = uri
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        VideoPipBridge.notifyPictureInPictureModeChanged(isInPictureInPictureMode)
    }

    /**
     * focusMessageId is null when the chat opens without scrolling to a message.
     */
    internal data class OpenChatRequest(val peerNorm: String, val focusMessageId: String?)
}
