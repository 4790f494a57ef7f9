/*
 * Opens the info screen of a group just created by the owner with one member, and tests editing
 * the profile and roles, copying the invite, listing the group in the catalog, and leaving. The
 * member and the group are set up as fields while the class is built. init then navigates from the
 * home list into the group's chat and on to its info screen, so every test starts there with the
 * invite button shown.
 */
package ru.lormetor.unlimited.ui

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ru.lormetor.unlimited.crypto.MessageCipher
import ru.lormetor.unlimited.data.GroupInviteCodec
import ru.lormetor.unlimited.data.RoomCatalogClient
import ru.lormetor.unlimited.testing.homeScreen
import ru.lormetor.unlimited.testing.LocalServers
import ru.lormetor.unlimited.testing.tap

@RunWith(RobolectricTestRunner::class)
class GroupInfoScreenTest {
    private val app = homeScreen()
    private val repo = app.activity.repo
    private val member = MessageCipher.newIdentityKeyPair().second
    /**
     * createGroup returns the group id; the member must already be a contact.
     */
    private val gid = runBlocking {
        repo.addContact(member, "Гость", false)
        repo.createGroup("Кружок", false, "", "", listOf(member))
    }

    init {
        app.waitFor("Кружок")
        app.click("Кружок")
        app.waitFor("Контакт")
        app.click("Контакт")
        app.waitFor("Скопировать приглашение")
    }

    @Test
    fun theOwnerEditsTheProfileAndTheRoles() {
        app.type("Описание", "по средам")
        app.click("Сохранить описание")
        app.type("Теги через запятую", "шахматы")
        app.tap("Сохранить")
        // Makes the single member a reader; the "Читатель" label then shows.
        app.click("Сделать читателем")
        app.waitFor("Читатель")
        val g = runBlocking { repo.getChatGroup(gid) }!!
        assertEquals("по средам" to "шахматы", g.description to g.tags)
        assertEquals("reader", runBlocking { repo.listGroupMembers(gid) }.single { it.memberPubHex == member }.role)
    }

    @Test
    fun theInviteIsCopiedAndTheGroupListedInTheCatalog() {
        app.click("Скопировать приглашение")
        val clip = (app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copied link parses back to the same group id.
        assertEquals(gid, GroupInviteCodec.parseInviteUri(Uri.parse(clip.getItemAt(0).text.toString()))!!.groupId)

        app.click("Показывать в каталоге")
        app.idle(300)
        // With no hub address the listing is refused with a toast, so a hub is started and the
        // same button pressed again.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Не указан адрес каталога"))
        val hub = LocalServers.startCatalogHub()
        repo.publicCatalogHubUrl = hub
        app.click("Показывать в каталоге")
        app.idle(1000)
        assertTrue(runBlocking { repo.getChatGroup(gid) }!!.catalogListed)
        // The hub's search by name now returns exactly this group.
        assertEquals(listOf(gid), RoomCatalogClient.search(hub, "Кружок").map { it.groupId })
    }

    @Test
    fun leavingRemovesTheGroupAndClosesTheScreen() {
        app.click("Покинуть группу")
        // tap picks the confirm dialog's "Покинуть", the topmost one.
        app.tap("Покинуть")
        // AppNav's onBack: back to the screen the info was opened from, the group's chat.
        app.waitUntil("closed") { app.route() == "chat/$gid/_" }
        // Leaving removes the group's contact row, which is keyed by the group id.
        assertNull(runBlocking { repo.db.contacts().getByHex(gid) })
    }
}
