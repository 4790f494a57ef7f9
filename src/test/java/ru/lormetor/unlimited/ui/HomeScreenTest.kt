/*
 * Drives the home list: adding a contact through the dialog, the unread badge, archiving a chat,
 * and the group wizard. Each test starts on a fresh home screen with one new key pair as the peer,
 * and checks both the screen and the repository.
 */
package ru.lormetor.unlimited.ui

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.lormetor.unlimited.crypto.MessageCipher
import ru.lormetor.unlimited.testing.homeScreen
import ru.lormetor.unlimited.testing.receive
import ru.lormetor.unlimited.testing.tap

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val app = homeScreen()
    private val repo = app.activity.repo
    private val peer = MessageCipher.newIdentityKeyPair()

    @Test
    fun aContactAddedThroughTheDialogIsListedAndABadKeyIsNot() {
        app.click("Создать")
        app.click("Добавить контакт")
        app.type("Публичный ключ или ссылка из QR", "abc123")
        // tap clicks the OK of the topmost window, which is the dialog.
        app.tap("OK")
        app.waitFor("ровно 64 hex-символа")
        // A malformed key is refused with the 64-hex message, and nothing is stored.
        assertTrue(runBlocking { repo.db.contacts().listAll() }.isEmpty())
        // The meshcontact: link form is accepted in the same field and gives the bare key.
        app.type("Публичный ключ или ссылка из QR", "meshcontact:${peer.second}")
        app.type("Отображаемое имя", "Пётр")
        app.tap("OK")
        app.waitFor("Пётр")
        assertEquals("Пётр", runBlocking { repo.db.contacts().getByHex(peer.second) }!!.displayName)
    }

    @Test
    fun anIncomingMessageRaisesTheBadgeUntilTheChatIsRead() {
        runBlocking {
            repo.addContact(peer.second, "Анна", false)
            // receive stores the message as if it had come by post, so it counts as unread.
            repo.receive(peer, "привет из почты")
        }
        app.waitFor("Непрочитанных: 1")
        app.waitFor("привет из почты")
        app.click("Анна")
        assertEquals("chat/${peer.second}/_", app.route())
        app.waitFor("привет из почты")
        // Going back from the chat, which is now read, so the badge must be gone.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor("Анна")
        assertFalse(app.has("Непрочитанных"))
    }

    @Test
    fun anArchivedChatShowsOnlyUnderTheArchivedFilter() {
        runBlocking { repo.addContact(peer.second, "Борис", false) }
        app.waitFor("Борис")
        // A long press opens the chat's menu; tap picks that menu's "Архив" rather than the filter
        // with the same label.
        app.tap("Борис", long = true)
        app.tap("Архив")
        app.idle(300)
        assertFalse(app.has("Борис"))
        // Now only the filter shows "Архив", and under it the chat is listed again.
        app.click("Архив")
        app.waitFor("Борис")
        assertTrue(runBlocking { repo.db.contacts().getByHex(peer.second) }!!.archived)
    }

    @Test
    fun aGroupMadeInTheWizardIsListedAsAGroup() {
        runBlocking { repo.addContact(peer.second, "Вера", false) }
        app.click("Создать")
        app.click("Новая группа")
        app.type("Название", "Клуб")
        app.click("Далее")
        app.type("Теги через запятую", "шахматы")
        app.click("Далее")
        app.tap("Вера")
        // tap picks the wizard's "Создать", which is topmost, over the home screen's button.
        app.tap("Создать")
        app.waitFor("Клуб")
        assertTrue(app.has("Группа"))
        val gid = runBlocking { repo.db.contacts().listAll() }.single { it.conversationKind == "group" }.publicKeyHex
        // The creator is stored as owner and the contact Вера as member.
        assertEquals(setOf("owner", "member"), runBlocking { repo.listGroupMembers(gid) }.map { it.role }.toSet())
    }
}
