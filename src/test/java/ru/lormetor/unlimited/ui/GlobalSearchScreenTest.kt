/*
 * Tests global search from the home screen over three sources: local messages, the user's own
 * subscriptions by tag, and the public catalog served by a local stub hub. Messages are stored
 * through the receive helper as if they had been delivered, with one chat marked read and one not.
 * A person and a room are published to the hub before the catalog tab searches them. Opening a
 * result is checked through the nav route, which carries the peer and the focused message id, or
 * "_".
 */
package ru.lormetor.unlimited.ui

import android.app.Instrumentation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.lormetor.unlimited.crypto.MessageCipher
import ru.lormetor.unlimited.data.GroupInviteCodec
import ru.lormetor.unlimited.data.PublicDirectoryClient
import ru.lormetor.unlimited.data.RoomCatalogClient
import ru.lormetor.unlimited.testing.homeScreen
import ru.lormetor.unlimited.testing.LocalServers
import ru.lormetor.unlimited.testing.receive
import ru.lormetor.unlimited.testing.tap

@RunWith(RobolectricTestRunner::class)
class GlobalSearchScreenTest {
    /**
     * Each test starts from a fresh home screen and takes the repository from its activity.
     */
    private val app = homeScreen()
    private val repo = app.activity.repo
    /**
     * Each pair is (private, public) hex keys; anna becomes a contact, while boris stays unknown.
     */
    private val anna = MessageCipher.newIdentityKeyPair()
    private val boris = MessageCipher.newIdentityKeyPair()

    @Test
    fun messagesAreFoundWithTheUnreadFilterAndOpenFocused() {
        val unreadId = runBlocking {
            repo.addContact(anna.second, "Анна", false)
            repo.receive(anna, "рыжая лиса спит")
            // Marking Анна's chat read leaves only boris's message unread; its id is kept for the
            // route check.
            repo.markChatRead(anna.second)
            repo.receive(boris, "лиса у реки")
        }
        app.click("Поиск")
        app.type("Что искать", "лиса")
        app.waitFor("рыжая лиса спит")
        app.waitFor("лиса у реки")
        app.click("Только непрочитанные")
        // Gives the filter time to apply before checking that the read message is gone.
        app.idle(1000)
        assertFalse(app.has("рыжая лиса спит"))
        app.click("лиса у реки")
        // Opening the hit lands on boris's chat, focused on that message.
        assertEquals("chat/${boris.second}/$unreadId", app.route())
    }

    @Test
    fun ownSubscriptionsAreFoundByTag() {
        runBlocking { repo.addContact(anna.second, "Анна", false) }
        runBlocking { repo.setPeerSubscriptionTags(anna.second, "рыбалка") }
        app.click("Поиск")
        app.click("Подписки")
        app.type("Что искать", "рыбал")
        app.waitFor("Анна")
        app.click("Анна")
        assertEquals("chat/${anna.second}/_", app.route())
    }

    @Test
    fun catalogPeopleAreAddedAndRoomsJoined() {
        val hub = LocalServers.startCatalogHub()
        repo.publicCatalogHubUrl = hub
        PublicDirectoryClient.register(hub, "ivan_k", "Иван", anna.second, "").getOrThrow()
        // "ab" repeated 16 times gives a 32-character hex group id.
        val gid = "group:" + "ab".repeat(16)
        val invite = GroupInviteCodec.buildInviteUri(
            GroupInviteCodec.InvitePayload(1, gid, "token", ByteArray(32) { 7 }, "Клуб", false, boris.second, ""),
        )
        RoomCatalogClient.publish(hub, gid, "Клуб", "по пятницам", "", false, invite.toString()).getOrThrow()

        app.click("Поиск")
        app.click("Каталог")
        app.type("Что искать", "ivan")
        app.waitFor("Иван")
        app.click("Добавить контакт")
        app.waitUntil("contact") { runBlocking { repo.db.contacts().getByHex(anna.second) } != null }

        app.click("Группы и каналы")
        app.type("Что искать", "Клуб")
        app.waitFor("по пятницам")
        app.click("Вступить")
        // Android hands the link to the running activity (singleTop).
        Instrumentation().callActivityOnNewIntent(app.activity, shadowOf(app.activity).nextStartedActivity)
        app.waitFor("Приглашение в группу")
        // tap clicks the topmost "Вступить", the invite dialog's, not the catalog row's.
        app.tap("Вступить")
        app.waitUntil("group") { runBlocking { repo.getChatGroup(gid) } != null }
    }
}
