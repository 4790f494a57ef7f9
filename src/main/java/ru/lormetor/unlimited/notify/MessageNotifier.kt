/*
 * Sets up three notification channels and builds two kinds of notification: a low-key ongoing one
 * for the background sync service and one per peer for incoming messages. notifyIncomingMessage
 * does its quick checks on the calling thread, then reads the contact and message preview in a
 * coroutine on the repository's app scope before posting. Both kinds open MainActivity through
 * openIntent. Message notifications also carry the peer and message ids, so the chat can open
 * scrolled to that message. Builders refer to channels only by the ids that ensureChannels
 * creates.
 */
package ru.lormetor.unlimited.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import ru.lormetor.unlimited.MainActivity
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.ContactTitleForPeer
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.data.shortReplyPreview
import ru.lormetor.unlimited.data.shouldSuppressMessageNotification

/** Notification channels, the online service's ongoing notification and new-message notifications. */
object MessageNotifier {
    /**
     * Sound is a channel setting on the platform, so a message's loudness is chosen by posting to
     * the loud or the quiet channel.
     */
    private const val CHANNEL_MSG = "messages"
    private const val CHANNEL_QUIET = "messages_quiet"
    private const val CHANNEL_BG = "background_sync"

    /**
     * Creating a channel whose id already exists does not duplicate it, so this can run on every
     * start.
     */
    fun ensureChannels(ctx: Context) {
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_MSG, ctx.getString(R.string.channel_msg_name), NotificationManager.IMPORTANCE_HIGH),
        )
        // Low importance and no sound. Used when the contact is silenced or notification sound is
        // off app-wide.
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_QUIET, ctx.getString(R.string.channel_msg_quiet_name), NotificationManager.IMPORTANCE_LOW)
                .apply { setSound(null, null) },
        )
        // Minimum importance keeps the ongoing service notification as unobtrusive as the platform
        // allows.
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_BG, ctx.getString(R.string.channel_bg_name), NotificationManager.IMPORTANCE_MIN),
        )
    }

    /**
     * Passing a null peer makes openIntent build a plain launch intent. Its request code is 0,
     * since Kotlin's hashCode of null is 0.
     */
    fun ongoingSyncNotification(ctx: Context): Notification =
        NotificationCompat.Builder(ctx, CHANNEL_BG)
            .setSmallIcon(R.drawable.ic_app_icon)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText(ctx.getString(R.string.settings_online_enabled_status))
            .setContentIntent(openIntent(ctx, null, null))
            .setOngoing(true)
            .build()

    /**
     * Notifies a new message unless notifications are off, the chat is open, or the contact is
     * blocked or archived without notifications; the contact's style hides the text or the sound.
     */
    fun notifyIncomingMessage(ctx: Context, repo: MessengerRepository, peerHex: String, messageId: String) {
        // The cheap checks run before any coroutine is launched: the app-wide switch, and whether
        // this peer's chat is the one on screen.
        if (!repo.notificationsEnabled || ChatSession.openChat == peerHex) return
        // Without the runtime permission, nothing is posted.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        repo.appScope.launch {
            // This check and the reads below are suspend calls, so they live inside the launched
            // coroutine.
            if (repo.shouldSuppressMessageNotification(peerHex)) return@launch
            val contact = repo.db.contacts().getByHex(peerHex)
            // Only a found contact with hidden previews gets the fixed body. A null contact falls
            // through to the real preview.
            val body = if (contact?.notifHidePreview == true) {
                ctx.getString(R.string.notif_hidden_preview_body)
            } else {
                repo.shortReplyPreview(messageId, peerHex) ?: ctx.getString(R.string.new_message_body_fallback)
            }
            // A silenced contact or app-wide sound off both route to the quiet channel.
            val quiet = contact?.notifSilent == true || !repo.notificationSound
            val n = NotificationCompat.Builder(ctx, if (quiet) CHANNEL_QUIET else CHANNEL_MSG)
                .setSmallIcon(R.drawable.ic_app_icon)
                .setContentTitle(ContactTitleForPeer(peerHex, repo)())
                .setContentText(body)
                .setContentIntent(openIntent(ctx, peerHex, messageId))
                .setAutoCancel(true)
                .build()
            // The id is the peer's hash code, so a newer message from the same peer replaces that
            // peer's earlier notification instead of stacking.
            NotificationManagerCompat.from(ctx).notify(peerHex.hashCode(), n)
        }
    }

    private fun openIntent(ctx: Context, peerHex: String?, messageId: String?): PendingIntent {
        // SINGLE_TOP lets a MainActivity already on top receive the intent instead of a new one
        // being created.
        val i = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (peerHex != null) {
            // The open-chat action and extras are added only for message notifications.
            i.action = MainActivity.ACTION_OPEN_CHAT
            i.putExtra(MainActivity.EXTRA_PEER_HEX, peerHex)
            i.putExtra(MainActivity.EXTRA_SCROLL_TO_MESSAGE_ID, messageId)
        }
        // The request code is the peer's hash, and FLAG_UPDATE_CURRENT rewrites extras. So each
        // peer keeps one PendingIntent, whose scroll target is the latest notified message.
        return PendingIntent.getActivity(ctx, peerHex.hashCode(), i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
