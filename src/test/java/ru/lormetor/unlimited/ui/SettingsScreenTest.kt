/*
 * Robolectric UI tests that open MainActivity on the settings route through AppDriver and act on
 * the Compose semantics tree. Each test then checks a side effect outside the UI: the repository,
 * AppLockStore, services the shadow application recorded, the clipboard, or a local catalog hub.
 * The helpers build on each other: settings() launches the screen, show() scrolls until a text is
 * composed, near() finds the closest node with a given property, and toggle() presses it. The
 * application and repository come from the Robolectric application.
 */
package ru.lormetor.unlimited.ui

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.lormetor.unlimited.MainActivity
import ru.lormetor.unlimited.MeshApp
import ru.lormetor.unlimited.data.MessageEntity
import ru.lormetor.unlimited.security.AppLockStore
import ru.lormetor.unlimited.sync.MessagingForegroundService
import ru.lormetor.unlimited.testing.AppDriver
import ru.lormetor.unlimited.testing.LocalServers

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val meshApp = RuntimeEnvironment.getApplication() as MeshApp
    private val repo = meshApp.repository

    /** MainActivity opened on the settings route. */
    private fun settings(): AppDriver {
        // Marks the public catalog onboarding as finished before launch; the wait for "Аккаунт"
        // returns once the settings screen is composed.
        repo.publicCatalogOnboardingDone = true
        return AppDriver(AppDriver.launchAt("settings")).apply { waitFor("Аккаунт") }
    }

    /** Scrolls the settings list item by item until [text] is composed. */
    private fun AppDriver.show(text: String) {
        var i = 0
        // The cap means only indexes 0 to 17 are tried; if the text is still absent, show returns
        // quietly and the later click or lookup is what fails.
        while (!has(text) && i < 18) {
            // Uses the first node that supports ScrollToIndex as the settings list and scrolls it
            // one index further on each pass, so lazily composed rows appear in turn.
            nodes().first { SemanticsActions.ScrollToIndex in it.config }.config[SemanticsActions.ScrollToIndex].action!!(i++)
            idle()
        }
    }

    /**
     * Scrolls before clicking, because a row that is not composed yet has no node to click.
     */
    private fun AppDriver.tap(text: String) = show(text).also { click(text) }

    /** The node holding [key] nearest to the text [text]: in the smallest subtree around it that has one. */
    private fun <T> AppDriver.near(text: String, key: SemanticsPropertyKey<T>): SemanticsNode {
        // Pre-order walk, so within each subtree the node itself is checked before its
        // descendants.
        fun SemanticsNode.tree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.tree() }
        // The start node's Text list must hold an exactly equal string; first() throws if no node
        // has it.
        var n: SemanticsNode? = nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }
        while (n != null) {
            // Widens the search one ancestor at a time; for a switch row the title's own subtree
            // has no ToggleableState, but its parent row holds the switch, which is returned.
            n.tree().firstOrNull { key in it.config }?.let { return it }
            n = n.parent
        }
        error("no ${key.name} near '$text'")
    }

    private fun AppDriver.toggle(title: String) {
        show(title)
        // Invokes the toggleable node's OnClick action directly instead of clicking the title
        // text.
        near(title, SemanticsProperties.ToggleableState).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    @Test
    fun aPinSetTwiceEnablesTheLockAndAMismatchIsRefused() {
        val app = settings()
        app.tap("Блокировка приложения")
        app.type("Новый PIN", "1234")
        app.type("Повторите PIN", "1243")
        app.click("Сохранить")
        app.waitFor("PIN-коды не совпадают")
        // A fresh store reads the persisted state, so a refused mismatch must leave the lock gate
        // off.
        assertFalse(AppLockStore.create(meshApp).needsLockGate())
        app.type("Повторите PIN", "1234")
        app.click("Сохранить")
        val store = AppLockStore.create(meshApp)
        assertTrue(store.needsLockGate() && store.verifyPin("1234"))
    }

    @Test
    fun theChosenThemeSurvivesARestart() {
        settings().tap("Тёмная")
        // A second launch builds a new activity, so the selection can only come from saved state.
        val again = settings()
        again.show("Тёмная")
        assertEquals(true, again.near("Тёмная", SemanticsProperties.Selected).config[SemanticsProperties.Selected])
    }

    @Test
    fun onlineMessagingStartsAndStopsTheService() {
        val app = settings()
        val shadow = shadowOf(meshApp)
        // Clears services recorded earlier so that the next started service is the one the toggle
        // caused.
        shadow.clearStartedServices()
        app.toggle("Доставка через интернет")
        assertEquals(MessagingForegroundService::class.java.name, shadow.nextStartedService?.component?.className)
        app.toggle("Доставка через интернет")
        assertEquals(MessagingForegroundService::class.java.name, shadow.nextStoppedService?.component?.className)
    }

    @Test
    fun theAutoPurgeAgeIsSavedAndPurgeNowReportsTheCount() {
        // Milliseconds per day: 24 × 3,600,000 = 86,400,000.
        val day = 24L * 60 * 60 * 1000
        runBlocking {
            // Only "old", at 40 days, is older than the 30-day limit chosen below; "new", at 1
            // day, is not, so both reports count 1.
            for ((id, age) in listOf("old" to 40, "new" to 1)) {
                repo.db.messages().insert(
                    MessageEntity(id, "ab", ByteArray(12), ByteArray(8), System.currentTimeMillis() - age * day, false, "local", payloadCipher = ByteArray(4)),
                )
            }
        }
        val app = settings()
        app.tap("30 дн.")
        assertEquals(30, repo.attachmentAutoPurgeMaxAgeDays)
        app.click("Очистить сейчас")
        app.waitFor("Удалено вложений: 1")
        app.waitFor("удалено: 1")
    }

    @Test
    fun anIdentityBackupImportsOnlyWithItsPassword() {
        val app = settings()
        val original = repo.identity.publicKeyHex
        app.show("Пароль для копии")
        app.type("Пароль для копии", "secret1")
        app.click("Скопировать копию")
        app.waitFor("Зашифрованная копия скопирована")
        val json = meshApp.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // Rotating the key after the export makes a successful restore visible as a change back to
        // the original key.
        runBlocking { repo.commitKeyRotation() }
        val rotated = repo.identity.publicKeyHex
        app.type("JSON копии", json)
        app.type("Пароль копии", "wrong")
        app.click("Восстановить")
        app.click("Заменить")
        var waited = 0
        // Polls at most 200 times at 50 ms, about 10 seconds, while the export message is still
        // shown.
        while (app.has("Зашифрованная копия скопирована") && waited++ < 200) app.idle(50)
        assertFalse(app.has("Зашифрованная копия скопирована") || app.has("Ключ восстановлен"))
        // The wrong password must leave the rotated key in place.
        assertEquals(rotated, repo.identity.publicKeyHex)
        app.type("Пароль копии", "secret1")
        app.click("Восстановить")
        app.click("Заменить")
        app.waitFor("Ключ восстановлен")
        assertEquals(original, repo.identity.publicKeyHex)
    }

    @Test
    fun theCatalogProfileNeedsAValidUsernameAndPublishesToTheHub() {
        repo.publicCatalogHubUrl = LocalServers.startCatalogHub()
        val app = settings()
        app.toggle("Показывать меня в каталоге")
        // The space and "!" make this username invalid; "alice_1" below is accepted.
        app.type("Имя пользователя", "no way!")
        app.type("Отображаемое имя", "Алиса")
        app.click("Сохранить и опубликовать")
        app.waitFor("Недопустимое имя пользователя")
        app.type("Имя пользователя", "alice_1")
        app.click("Сохранить и опубликовать")
        app.waitFor("Профиль опубликован")
        // single() throws unless the hub returns exactly one hit.
        val hit = runBlocking { repo.searchPublicCatalog("alice") }.single()
        assertEquals(repo.identity.publicKeyHex, hit.publicKeyHex)
    }
}
