/*
 * Sets up chat-screen tests: a fresh peer key per fixture, seeded as the contact "Пётр", and the
 * app launched straight on that peer's chat route. messages() and envelope() block on repository
 * calls to read back what the UI stored, so tests can check it after driving the screen. open()
 * bootstraps the repository, so it runs first.
 */
package ru.lormetor.unlimited.ui

import android.os.Bundle
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import ru.lormetor.unlimited.MeshApp
import ru.lormetor.unlimited.crypto.MessageCipher
import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.data.MessageEnvelope
import ru.lormetor.unlimited.testing.AppDriver

/** A contact "Пётр" and the app opened on his chat. */
class ChatFixture {
    val meshApp = RuntimeEnvironment.getApplication() as MeshApp
    val repo = meshApp.repository
    val peer = MessageCipher.newIdentityKeyPair().second

    fun messages(): List<MessageEntity> = runBlocking { repo.db.messages().listPeerChronological(peer) }

    fun envelope(m: MessageEntity): MessageEnvelope = runBlocking { repo.decryptEnvelope(m) }

    /** Seeds the contact with [texts] sent to it (and [seed]), then starts the app on the chat route. */
    fun open(vararg texts: String, focus: (List<MessageEntity>) -> String? = { null }, seed: suspend () -> Unit = {}): AppDriver {
        runBlocking {
            repo.bootstrapIfNeeded()
            repo.publicCatalogOnboardingDone = true
            repo.addContact(peer, "Пётр", false)
            for (t in texts) repo.sendMessage(peer, t, replyTo = null)
            seed()
        }
        val focusId = focus(messages())
        // The route needs a focusId segment, so "_" fills it when focus picks no message.
        val args = Bundle().apply { putString("peer", peer); putString("focusId", focusId ?: "_") }
        val app = AppDriver(AppDriver.launchAt("chat/{peer}/{focusId}", args))
        app.waitFor("Прикрепить файл")
        // Without a focus, waiting for the last seeded text makes sure the list has loaded before
        // the test goes on.
        if (focusId == null) texts.lastOrNull()?.let { app.waitFor(it) }
        return app
    }
}

fun AppDriver.count(text: String) = texts().count { it == text }
