/*
 * Checks under Robolectric that the packaged manifest and resources match what the app code relies
 * on. One test resolves four intents and expects MainActivity to answer each of them. Another
 * reads strings, inflates the video player layout and loads the icon by their R ids. The third
 * writes a file under two directories and reads each back through a FileProvider content URI.
 */
package ru.lormetor.unlimited

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import androidx.core.content.FileProvider
import androidx.media3.ui.PlayerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.lormetor.unlimited.testing.forgetFileProviderRoots

@RunWith(RobolectricTestRunner::class)
class AppManifestTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun manifestDeclaresTheAppAndTheIntentsMainActivityHandles() {
        assertTrue(app is MeshApp)
        val intents = listOf(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            Intent(Intent.ACTION_SEND).setType("text/plain"),
            Intent(Intent.ACTION_VIEW, Uri.parse("meshgroup://join?d=abc")),
            Intent(MainActivity.ACTION_OPEN_CHAT),
        )
        for (i in intents) {
            // setPackage keeps resolution inside this app, so a handler in another app cannot
            // satisfy the check; the intent's own text serves as the failure message.
            val info = app.packageManager.resolveActivity(i.setPackage(app.packageName), 0)
            assertEquals(i.toString(), MainActivity::class.java.name, info?.activityInfo?.name)
        }
    }

    @Test
    fun packagedResourcesKeepTheIdsOfRJava() {
        assertEquals("Mesh Unlimited", app.getString(R.string.app_name))
        // The format argument 3 must appear in the text, which shows that the resource id and its
        // format arguments line up.
        assertEquals("Импортировано сообщений: 3", app.getString(R.string.postal_import_ok_count, 3))
        assertEquals("", app.getString(R.string.default_public_catalog_hub_url))
        val player = LayoutInflater.from(app).inflate(R.layout.video_viewer_player, null, false)
        assertTrue(player is PlayerView)
        assertTrue(app.resources.getDrawable(R.drawable.ic_app_icon, null) != null)
    }

    @Test
    fun fileProviderSharesTheCacheAndExports() {
        forgetFileProviderRoots()
        // One file sits in the cache and one in the files directory; getUriForFile throws for a
        // path outside the provider's configured roots, so both directories must be covered.
        for (f in listOf(File(app.cacheDir, "updates/mesh_update.apk"), File(app.filesDir, "exports/id.json"))) {
            f.parentFile!!.mkdirs()
            f.writeText("x")
            val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", f)
            assertEquals("x", app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
        }
    }
}
