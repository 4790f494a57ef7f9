/*
 * Covers the chat screen's text features against a seeded ChatFixture: sending, replies,
 * reactions, pins with read receipts, opening focused on a message, delete, search, rename,
 * clearing and blocking. Each test drives the UI through AppDriver and then reads the database
 * back, decrypting message bodies through the fixture, so both the screen and the stored state are
 * checked. Confirmation dialogs are answered by clicking their button once they show.
 */
package ru.lormetor.unlimited.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.online.OnlineMqttRelay
import ru.lormetor.unlimited.testing.AppDriver
import ru.lormetor.unlimited.testing.tap

/** The chat screen with a contact and messages in the database. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val chat = ChatFixture()
    private val repo = chat.repo
    private val peer = chat.peer

    private fun messages() = chat.messages()

    /**
     * Message text is compared through the fixture's decryption, not read from the row.
     */
    private fun text(m: MessageEntity) = chat.envelope(m).text

    /** Types into the last text field on screen (the newest dialog's, else the composer). */
    private fun AppDriver.typeLast(value: String) {
        // last picks the topmost editable field, so a dialog's field wins over the composer; the
        // test fails if there is none.
        nodes().last { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    @Test
    fun aSentTextShowsAndIsStored() {
        val app = chat.open()
        app.type("Сообщение", "привет")
        app.click("Отправить")
        app.waitFor("привет")
        assertEquals(listOf("привет"), messages().map(::text))
    }

    @Test
    fun aReplyQuotesItsMessageAndTheQuoteScrollsToIt() {
        // 30 messages with focus on the oldest, so the chat opens at m0 with a long list below it.
        val app = chat.open(*Array(30) { "m$it" }, focus = { it.first().id })
        app.waitFor("m0")
        // A long press opens the message's actions, where "Ответ" starts a reply.
        app.tap("m0", long = true)
        app.click("Ответ")
        app.type("Сообщение", "ответ")
        app.click("Отправить")
        // The list follows the new message to the bottom; the quoted one's neighbour is off screen.
        app.waitUntil("quote") { app.has("↩ m0") && app.count("m1") == 0 }
        // The reply row stores the id of the quoted message, the oldest one.
        assertEquals(messages().first().id, messages().last().replyToMessageId)
        app.click("Перейти к цитате")
        app.waitUntil("scrolled to the quote") { app.count("m1") == 1 }
    }

    @Test
    fun theSameReactionAgainRemovesIt() {
        val app = chat.open("hi")
        app.click("hi")
        app.click("👍")
        // Both the single badge on screen and one stored reaction row must be there before the
        // same emoji is tapped again.
        app.waitUntil("reaction") { app.count("👍") == 1 && runBlocking { repo.db.reactions().observeForChat(peer).first() }.size == 1 }
        app.click("👍")
        app.waitUntil("reaction removed") { !app.has("👍") }
    }

    @Test
    fun aPinAndTheReadReceiptShowWhileTheChatIsOpen() {
        val app = chat.open("hi")
        app.click("hi")
        app.click("Закрепить")
        // Two "hi" texts mean the bubble plus the pinned bar.
        app.waitUntil("pinned bar") { app.count("hi") == 2 }
        // tap takes the last matching node, so with two on screen it picks one copy; the unpin
        // action then shows.
        app.tap("hi")
        app.waitFor("Открепить")
        // A read receipt built the way the relay delivers one, for the single sent message, fed
        // straight into the repository while the chat is open.
        val receipt = JSONObject().put("from", peer).put("messageId", messages().single().id).put("receipt", OnlineMqttRelay.RECEIPT_READ)
        runBlocking { repo.ingestOnlineReceipt(receipt) }
        app.waitFor("Прочитано")
    }

    @Test
    fun aChatFocusedOnAnEarlyMessageOpensAtIt() {
        // Focus on m29 of 40 must open the chat with that message visible.
        val app = chat.open(*Array(40) { "m$it" }, focus = { it[29].id })
        app.waitFor("m29")
    }

    @Test
    fun deleteAsksFirstThenRemovesTheRow() {
        val app = chat.open("hi", "bye")
        app.click("hi")
        app.click("Удалить")
        app.waitFor("Удалить сообщение?")
        // The first "Удалить" only opens the confirmation; after the pause the message must still
        // be shown.
        app.idle(500)
        assertTrue(app.has("hi"))
        // This second click is the dialog's confirm button.
        app.click("Удалить")
        app.waitUntil("row removed") { !app.has("hi") }
        assertEquals(listOf("bye"), messages().map(::text))
    }

    @Test
    fun searchKeepsTheHitsAndMarksTheMatch() {
        val app = chat.open("кошка", "собака")
        app.click("Поиск")
        // The query is in upper case and only a prefix, so matching must ignore case.
        app.type("Поиск в чате", "КОШ")
        app.waitUntil("search") { !app.has("собака") }
        val hit = app.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull { t -> t.text == "кошка" } }.single()
        // The highlight is a single span over the first three characters, 0 until 3, for "КОШ" in
        // "кошка".
        assertEquals(0 until 3, hit.spanStyles.single().let { it.start until it.end })
    }

    @Test
    fun renameChangesTheTitle() {
        val app = chat.open("hi")
        app.click("Ещё")
        app.click("Переименовать")
        app.idle(500)
        // Types into the rename dialog's field, which is topmost over the composer.
        app.typeLast("Павел")
        app.click("Сохранить")
        app.waitUntil("title") { app.has("Павел") && !app.has("Пётр") }
    }

    @Test
    fun clearingTheHistoryEmptiesTheList() {
        val app = chat.open("hi", "bye")
        app.click("Ещё")
        app.click("Очистить историю")
        app.idle(500)
        app.click("Очистить")
        app.waitUntil("list emptied") { !app.has("hi") && !app.has("bye") }
        assertTrue(messages().isEmpty())
    }

    @Test
    fun verifyingTheContactAddsALedgerRowAndTheNoteIsStoredAsTheProfileCloses() {
        val app = chat.open()
        app.click("Контакт")
        app.waitFor("Контакт добавлен")
        app.click("Ключ подтверждён")
        // Two nodes: the button and the new ledger row.
        app.waitUntil("ledger row") { app.count("Ключ подтверждён") == 2 }
        assertTrue(runBlocking { repo.db.contacts().getByHex(peer)!!.identityVerified })
        app.type("Заметка", "коллега")
        // The note is stored only as the profile closes, which the "Сохранено" toast confirms.
        app.click("Закрыть")
        app.waitUntil("saved") { ShadowToast.getTextOfLatestToast() == "Сохранено" }
        assertEquals("коллега", runBlocking { repo.db.contacts().getByHex(peer)!!.privateNote })
    }

    @Test
    fun aBlockedChatShowsTheBannerAndRefusesToSend() {
        // A draft gives Отправить something to send; the contact is blocked before the screen
        // opens.
        val app = chat.open { repo.setChatDraft(peer, "x"); repo.db.contacts().setBlocked(peer, true) }
        app.waitFor("Контакт заблокирован")
        // runCatching lets the click fail if the button is missing or inactive while blocked;
        // either way nothing may be stored.
        runCatching { app.click("Отправить") }
        app.idle(300)
        assertTrue(messages().isEmpty())
    }
}
