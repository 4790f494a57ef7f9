/*
 * Drives MainActivity end to end through AppDriver and checks how the shell handles a first start,
 * a PIN lock, and the incoming open-chat, invite-link and shared-text intents. Each test works
 * against the application's shared repository. It launches the activity, waits for on-screen text
 * or a navigation route, and then checks both the UI and the stored state.
 */
package ru.lormetor.unlimited

import android.content.Intent
import android.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import ru.lormetor.unlimited.crypto.MessageCipher
import ru.lormetor.unlimited.data.GroupInviteCodec
import ru.lormetor.unlimited.security.AppLockStore
import ru.lormetor.unlimited.testing.AppDriver

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private val app = RuntimeEnvironment.getApplication() as MeshApp
    private val repo = app.repository
    /**
     * A fresh public key that stands for another user; no contact is created for it beforehand.
     */
    private val peer = MessageCipher.newIdentityKeyPair().second

    private fun launch(intent: Intent? = null): AppDriver {
        // A launch with an intent first marks onboarding as done, so the intent tests start past
        // the catalog onboarding that a bare first start shows.
        if (intent != null) repo.publicCatalogOnboardingDone = true
        return AppDriver(AppDriver.launch(intent))
    }

    private fun intent(action: String) = Intent(app, MainActivity::class.java).setAction(action)

    @Test
    fun firstStartMakesAnIdentityAndSkippingTheOnboardingReachesHome() {
        val ui = launch()
        ui.waitFor("Показывать меня в публичном каталоге")
        assertTrue(repo.identity.hasIdentity())
        ui.click("Пропустить")
        assertFalse(ui.has("Показывать меня в публичном каталоге"))
        assertTrue(repo.publicCatalogOnboardingDone)
        assertFalse(repo.publicCatalogOptIn)
        assertEquals("home", ui.route())
    }

    @Test
    fun aPinLockShowsFirstAndOnlyTheRightPinOpens() {
        AppLockStore.create(app).setPin("2468")
        repo.publicCatalogOnboardingDone = true
        val ui = launch()
        ui.waitFor("Приложение заблокировано")
        // While the lock is up, no route exists. A wrong PIN leaves the lock in place with an
        // error, and only the stored PIN leads on to home.
        assertEquals(null, ui.route())
        ui.type("PIN", "1357")
        ui.click("Разблокировать")
        ui.waitFor("Неверный PIN")
        ui.type("PIN", "2468")
        ui.click("Разблокировать")
        ui.waitUntil("home after unlock") { ui.route() == "home" }
        assertFalse(ui.has("Приложение заблокировано"))
    }

    @Test
    fun anOpenChatIntentNavigatesToThatChat() {
        // The peer key is padded with spaces and upper-cased, yet the expected route holds the key
        // exactly as generated. The activity must therefore trim and normalize it before building
        // chat/<peer>/<message id>.
        val ui = launch(
            intent(MainActivity.ACTION_OPEN_CHAT)
                .putExtra(MainActivity.EXTRA_PEER_HEX, " ${peer.uppercase()} ")
                .putExtra(MainActivity.EXTRA_SCROLL_TO_MESSAGE_ID, "m7"),
        )
        ui.waitUntil("chat route") { ui.route() == "chat/$peer/m7" }
    }

    @Test
    fun anInviteLinkShowsItsPreviewAndJoiningAddsTheGroup() {
        // The group id is the prefix followed by 32 hex characters. The invite also carries a
        // 32-byte key, a title and a tag, and the preview must show the title and the tag.
        val gid = "group:" + "ab".repeat(16)
        val uri = GroupInviteCodec.buildInviteUri(
            GroupInviteCodec.InvitePayload(1, gid, "tok1", ByteArray(32) { 7 }, "Книжный клуб", false, peer, "книги"),
        )
        val ui = launch(intent(Intent.ACTION_VIEW).setData(uri))
        ui.waitFor("Приглашение в группу")
        assertTrue(ui.has("Книжный клуб") && ui.has("Теги: книги"))
        ui.click("Вступить")
        // After joining, the app opens the group's chat with "_" in the place that a message id
        // takes in the open-chat route.
        ui.waitUntil("chat of the group") { ui.route() == "chat/$gid/_" }
        assertEquals("Вы вступили в группу", ShadowToast.getTextOfLatestToast())
        assertNotNull(runBlocking { repo.db.groupChat().getGroup(gid) })
        assertFalse(ui.has("Приглашение в группу"))
    }

    @Test
    fun aSharedPostalPackageIsImportedAndCounted() {
        // Bootstrapping first ensures the identity exists, because its key is written into the
        // package's "to" field.
        runBlocking { repo.bootstrapIfNeeded() }
        // One message from the peer, with a nonce of 12 zero bytes and a ciphertext of 40 filler
        // bytes; the import still counts it and stores it under the sender.
        val msg = JSONObject().put("id", "pm1").put("ts", 1000L)
            .put("nonce", Base64.encodeToString(ByteArray(12), Base64.NO_WRAP))
            .put("ct", Base64.encodeToString(ByteArray(40) { 3 }, Base64.NO_WRAP))
        val pkg = JSONObject().put("v", 1).put("from", peer).put("to", repo.identity.publicKeyHex)
            .put("created", 1000L).put("messages", JSONArray().put(msg))
        val ui = launch(intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, pkg.toString()))
        ui.waitUntil("import toast") { ShadowToast.getTextOfLatestToast() == "Импортировано сообщений: 1" }
        assertEquals(peer, runBlocking { repo.db.messages().getById("pm1") }?.peerPublicKeyHex)
    }
}
