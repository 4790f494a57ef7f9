package ru.lormetor.unlimited

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.WindowManager
import android.view.WindowManagerGlobal
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.lormetor.unlimited.testing.AppDriver
import ru.lormetor.unlimited.testing.LocalServers
import ru.lormetor.unlimited.update.RemoteUpdater

/**
 * The start command (README): starts the local servers, launches MainActivity as Android does,
 * lets it settle, prints the text on screen and writes target/start-screen.png. Optional
 * -Dstart.route=ROUTE (e.g. settings, chat/<peer hex>/_) opens that route after the first screen.
 * Its name keeps it out of `mvn test`; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as MeshApp
        // The servers start before AppDriver launches the activity, so the repository points at
        // them from the first screen.
        app.repository.publicCatalogHubUrl = LocalServers.startCatalogHub()
        app.repository.mqttBrokerHost = "127.0.0.1"
        app.repository.mqttBrokerPort = LocalServers.startMqttBroker()
        app.repository.remoteUpdateManifestUrlFromHub =
            LocalServers.startUpdateServer(RemoteUpdater.currentVersionCode(app.packageManager, app.packageName))
        val ui = AppDriver()
        ui.waitUntil("the first screen") { ui.texts().isNotEmpty() }
        // Extra idle time lets asynchronous loading finish after the first text appears.
        ui.idle(1500)
        System.getProperty("start.route")?.takeIf { it.isNotBlank() }?.let { route ->
            if (ui.has("Пропустить")) ui.click("Пропустить")
            ui.nav.navigate(route)
            ui.idle(1500)
        }
        println("---- on screen ----")
        ui.texts().forEach(::println)
        val png = File("target/start-screen.png")
        png.outputStream().use { screenshot(ui.activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: ${png.canonicalPath}")
    }

    /** The activity's window with its dialogs drawn over it, centred, behind their dim. */
    private fun screenshot(activity: MainActivity): Bitmap {
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        decor.draw(canvas)
        // Dialogs live in windows of their own, which decor.draw does not include, so each is
        // drawn on top.
        for (v in WindowManagerGlobal.getInstance().windowViews) {
            // A window of zero width has not been laid out and has nothing to draw.
            if (v === decor || v.width == 0) continue
            val lp = v.layoutParams as? WindowManager.LayoutParams
            // The dim is painted before the window itself, so it darkens only what lies behind it.
            if (lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                // dimAmount runs from 0 to 1 and becomes alpha 0 to 255; for example 0.6 gives
                // 153.
                canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            // save and restore keep one window's translation from adding to the next.
            canvas.save()
            // Centres the window: with a decor 822 px wide (411dp at xhdpi) and a dialog 600 px
            // wide, the offset is 111 px.
            canvas.translate((decor.width - v.width) / 2f, (decor.height - v.height) / 2f)
            v.draw(canvas)
            canvas.restore()
        }
        return bmp
    }
}
