/*
 * Robolectric tests for the app's two update paths: a manifest and APK served by a local server,
 * and Play in-app updates. The Play path runs against a FakeAppUpdateManager, which a shadow of
 * AppUpdateManagerFactory hands to the app. setUp clears that fake and sets the installed version
 * code to 3, so each test builds its offer from `installed` or `installed + 1`.
 */
package ru.lormetor.unlimited.update

import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import ru.lormetor.unlimited.MainActivity
import ru.lormetor.unlimited.MeshApp
import ru.lormetor.unlimited.testing.AppDriver
import ru.lormetor.unlimited.testing.LocalServers

/** Play's stand-in: the app-update library's fake, handed to the app by the test; it offers nothing unless told. */
@Implements(AppUpdateManagerFactory::class)
class ShadowAppUpdateManagerFactory {
    companion object {
        /**
         * Static, so it lives across tests; setUp resets it to null.
         */
        var fake: FakeAppUpdateManager? = null

        @JvmStatic
        @Implementation
        fun create(context: Context): AppUpdateManager = fake ?: FakeAppUpdateManager(context).also { fake = it }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAppUpdateManagerFactory::class])
class UpdatesTest {
    private val app = RuntimeEnvironment.getApplication() as MeshApp
    private val repo = app.repository
    /**
     * Must equal the versionCode set in setUp.
     */
    private val installed = 3L

    @Before
    fun setUp() {
        ShadowAppUpdateManagerFactory.fake = null
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 3
        repo.publicCatalogOnboardingDone = true
    }

    @Test
    fun aHigherVersionIsOfferedThenDownloadedAndInstalledAndNotAskedAgainWithinFourHours() {
        // The server's manifest announces version 4, one above the installed 3.
        val manifest = LocalServers.startUpdateServer(installed + 1)
        repo.remoteUpdateManifestUrlFromHub = manifest
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val ui = AppDriver(screen.get())
        ui.waitFor("Доступна новая версия приложения.")
        assertTrue(ui.has("1.${installed + 1}") && ui.has("Исправления"))
        // Installs from this app aren't allowed yet: the settings open first, the offer waits.
        ui.click("Открыть настройки")
        // Installs from unknown sources are not allowed yet, so the button must open that settings
        // screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(ui.activity).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Cycles the activity through pause, stop, restart, start and resume so that it comes back
        // to the foreground after the permission was granted.
        screen.pause().stop().restart().start().resume()
        var install: Intent? = null
        ui.waitUntil("install intent") {
            // nextStartedActivity removes what it returns, so the last non-null intent is kept
            // until a VIEW intent shows up.
            install = shadowOf(ui.activity).nextStartedActivity ?: install
            install?.action == Intent.ACTION_VIEW
        }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("ru.lormetor.unlimited.fileprovider", install!!.data!!.authority)
        // Fetches mesh-4.apk from next to the manifest and checks that the cached download has the
        // same bytes.
        val served = URL(manifest.replace("manifest.json", "mesh-${installed + 1}.apk")).readBytes()
        assertArrayEquals(served, File(app.cacheDir, "updates/mesh_update.apk").readBytes())
        screen.pause().stop().destroy()

        // A fresh launch right after the install must not show the offer again.
        val again = AppDriver()
        again.idle(1500)
        assertFalse(again.has("Доступна новая версия приложения."))
    }

    @Test
    fun theInstalledVersionIsNotOffered() {
        repo.remoteUpdateManifestUrlFromHub = LocalServers.startUpdateServer(installed)
        val ui = AppDriver()
        val prefs = app.getSharedPreferences("mesh_remote_updates", Context.MODE_PRIVATE)
        // Waits until the check stamps last_check_ms in the preferences, which proves it ran, then
        // gives the UI 300 ms more.
        ui.waitUntil("update check") { prefs.getLong("last_check_ms", 0L) > 0L }
        ui.idle(300)
        assertFalse(ui.has("Доступна новая версия приложения."))
    }

    @Test
    fun installedFromPlayAFlexibleUpdateDownloadsThenRestarts() {
        // Records the Play Store package as installer, which sends the app down the Play update
        // path.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        // The fake offers version 4 as a flexible update; the next three calls play out the user
        // accepting it and the download finishing.
        val fake = FakeAppUpdateManager(app).apply { setUpdateAvailable(installed.toInt() + 1, AppUpdateType.FLEXIBLE) }
        ShadowAppUpdateManagerFactory.fake = fake
        val ui = AppDriver()
        ui.waitFor("Доступна новая версия. Обновить сейчас?")
        ui.click("Обновить")
        assertTrue(fake.isConfirmationDialogVisible)
        fake.userAcceptsUpdate()
        fake.downloadStarts()
        fake.downloadCompletes()
        ui.waitFor("Обновление загружено. Перезапустить приложение?")
        ui.click("Перезапустить")
        assertTrue(fake.isInstallSplashScreenVisible)
        assertFalse(ui.has("Перезапустить приложение?"))
    }
}
