/*
 * Exercises group chats and the public catalog through MessengerRepository on the shared
 * application. setUp ensures an identity and adds two contacts with fresh key pairs. The tests
 * create groups, change roles, post messages, build and join invites, and publish a group and a
 * profile to a local catalog hub. After each step they check the stored member rows, the messages
 * and the search results.
 */
package ru.lormetor.unlimited.data

import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.lormetor.unlimited.MeshApp
import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.crypto.MessageCipher
import ru.lormetor.unlimited.testing.LocalServers

@RunWith(RobolectricTestRunner::class)
class GroupsCatalogTest {
    private val app = RuntimeEnvironment.getApplication() as MeshApp
    private val repo = app.repository
    private val anna = MessageCipher.newIdentityKeyPair()
    private val boris = MessageCipher.newIdentityKeyPair()
    private lateinit var me: String

    @Before
    fun setUp() = runBlocking {
        repo.bootstrapIfNeeded()
        me = repo.identity.publicKeyHex
        repo.addContact(anna.second, "Анна", false)
        repo.addContact(boris.second, "Борис", false)
    }

    /**
     * The member's role, or null when that identity has no member row in the group.
     */
    private fun role(gid: String, who: String) = runBlocking { repo.db.groupChat().getMember(gid, who)?.role }

    @Test
    fun aGroupGivesRolesOnlyManagersChangeThemAndMembersGetTheInvite() = runBlocking {
        val gid = repo.createGroup("Клуб", false, "о клубе", "шахматы", listOf(anna.second, boris.second))
        // In an ordinary group the creator becomes owner and each invited contact a member.
        assertEquals(listOf(GroupRoles.OWNER, GroupRoles.MEMBER, GroupRoles.MEMBER), listOf(me, anna.second, boris.second).map { role(gid, it) })
        assertEquals("group", repo.db.contacts().getByHex(gid)!!.conversationKind)
        // Creating the group sends each invitee a direct message whose decrypted text is the
        // invite URI.
        val invite = repo.db.messages().listPeerChronological(anna.second).single().let { repo.decryptEnvelope(it).text!! }
        assertEquals(gid, GroupInviteCodec.parseInviteUri(Uri.parse(invite))!!.groupId)
        repo.setGroupMemberRole(gid, anna.second, GroupRoles.READER)
        assertEquals(GroupRoles.READER, role(gid, anna.second))
        // Demoting self to member directly in the DAO shows that setGroupMemberRole then leaves
        // roles unchanged: only managers may change them.
        repo.db.groupChat().updateMemberRole(gid, me, GroupRoles.MEMBER)
        repo.setGroupMemberRole(gid, boris.second, GroupRoles.ADMIN)
        assertEquals(GroupRoles.MEMBER, role(gid, boris.second))
    }

    @Test
    fun aReaderCannotPostInAChannel() = runBlocking {
        // In a channel, invitees join as readers while the owner may still post.
        val gid = repo.createGroup("Новости", true, "", "", listOf(anna.second))
        assertEquals(GroupRoles.READER, role(gid, anna.second))
        repo.sendMessage(gid, "пост", replyTo = null)
        repo.db.groupChat().updateMemberRole(gid, me, GroupRoles.READER)
        assertFalse(repo.canSelfPostInChat(gid))
        // A reader's send throws, with the group_send_not_allowed text as its message.
        val refused = runCatching { repo.sendMessage(gid, "ещё", replyTo = null) }.exceptionOrNull()
        assertEquals(app.getString(R.string.group_send_not_allowed), refused?.message)
    }

    @Test
    fun anInviteJoinsAnotherIdentityButNotWhenTamperedOrFull() = runBlocking {
        val gid = repo.createGroup("Клуб", false, "", "", listOf(anna.second))
        val uri = repo.buildGroupInviteUri(gid)!!
        // 49 generated members plus the owner make the group that the test treats as full, so
        // joining it must fail.
        val full = repo.createGroup("Полный", false, "", "", List(49) { MessageCipher.newIdentityKeyPair().second })
        val fullUri = repo.buildGroupInviteUri(full)!!
        // Saving Boris's keys as the identity makes this device act as him, and deleting his
        // member row lets the join create that row afresh.
        repo.identity.saveIdentity(boris.first, boris.second)
        repo.db.groupChat().deleteMember(gid, boris.second)
        assertTrue(repo.joinGroupFromInviteUri(uri).isSuccess)
        assertEquals(GroupRoles.MEMBER, role(gid, boris.second))
        val d = uri.getQueryParameter("d")!!
        // Replacing the last four characters of the d parameter alters the encoded invite, which
        // must then be rejected.
        val tampered = Uri.parse("meshgroup://join?d=" + d.dropLast(4) + "AAAA")
        assertTrue(repo.joinGroupFromInviteUri(tampered).isFailure)
        assertTrue(repo.joinGroupFromInviteUri(fullUri).isFailure)
        assertEquals(null, role(full, boris.second))
    }

    @Test
    fun groupsAndProfilesGoThroughTheHub() = runBlocking {
        val gid = repo.createGroup("Шахматный клуб", false, "по средам", "шахматы", emptyList())
        // Without a hub URL, listing fails with the public_catalog_url_required text, and
        // publishing a profile fails too.
        val noHub = repo.setGroupCatalogListed(gid, true).exceptionOrNull()
        assertEquals(app.getString(R.string.public_catalog_url_required), noHub?.message)
        assertTrue(runCatching { repo.publishCatalogProfile("anna_k", "Анна", "био") }.isFailure)
        // The URL gets a trailing slash, and the calls below must still succeed with it.
        repo.publicCatalogHubUrl = LocalServers.startCatalogHub() + "/"
        assertTrue(repo.setGroupCatalogListed(gid, true).isSuccess)
        // A word stem finds the group by name, and a changed description shows up in the next
        // search.
        assertEquals(listOf(gid), repo.searchPublicRoomCatalog("шахмат").map { it.groupId })
        repo.setGroupDescription(gid, "по четвергам")
        assertEquals("по четвергам", repo.searchPublicRoomCatalog("клуб").single().description)
        repo.leaveGroup(gid)
        // Leaving the group removes it from the catalog results.
        assertTrue(repo.searchPublicRoomCatalog("шахмат").isEmpty())
        repo.publishCatalogProfile("anna_k", "Анна", "люблю шахматы")
        val hit = repo.searchPublicCatalog("анна").single()
        assertEquals(me, hit.publicKeyHex)
        assertEquals("люблю шахматы", hit.bio)
    }
}
