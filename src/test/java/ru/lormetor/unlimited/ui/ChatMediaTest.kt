/*
 * Drives the chat screen's media paths end to end under Robolectric. Each test opens a ChatFixture
 * chat and feeds in an attachment, through a picker result, a held touch or a seeded repository
 * call. It then checks both the stored message, decrypted through the fixture, and what the screen
 * shows. Robolectric shadows stand in for the system: the activity result for the picker,
 * ShadowMediaPlayer for playback, ShadowToast for refusals and the content resolver's recorded
 * inserts for saves. The helpers pick and hold turn the attach button and the record buttons into
 * those inputs.
 */
package ru.lormetor.unlimited.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import ru.lormetor.unlimited.data.MessageKind
import ru.lormetor.unlimited.testing.AppDriver

/** Attachments, voice messages and the viewers of the chat screen. */
@RunWith(RobolectricTestRunner::class)
class ChatMediaTest {
    private val chat = ChatFixture()
    private val ctx = chat.meshApp
    private val repo = chat.repo
    private val peer = chat.peer

    /**
     * A real 40x30 PNG, so the decoding and recompression paths get valid input; the PNG encoder
     * ignores the quality of 100.
     */
    private fun png(): ByteArray =
        ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /** Answers the attach button's system picker with [uri]. */
    private fun AppDriver.pick(uri: Uri) {
        click("Прикрепить файл")
        // The attach click must have started an activity for result; its intent is taken back so
        // the result matches that request, and the test fails if nothing was started.
        val started = shadowOf(activity).nextStartedActivityForResult
        // Delivers RESULT_OK with the given URI as data, as the system picker would; idle then
        // lets the app read and send it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /** Presses the node described by [cd] for [ms], as a finger does. */
    private fun AppDriver.hold(cd: String, ms: Long) {
        // Matches the first node whose content description contains cd as a substring, and takes
        // the centre of its window bounds as the touch point.
        val c = nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(cd) == true }.boundsInWindow.center
        // Both events share this down time, so the view sees one press from start to end.
        val down = SystemClock.uptimeMillis()
        // Events go to the decor view in window coordinates, with the touchscreen source set so
        // they are handled as finger touches.
        fun send(action: Int) = activity.window.decorView.dispatchTouchEvent(
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, c.x, c.y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN },
        )
        send(MotionEvent.ACTION_DOWN)
        // The finger stays down for ms of idle time, which is how long the recording runs; the
        // voice tests use 1_500.
        idle(ms)
        send(MotionEvent.ACTION_UP)
        idle()
    }

    @Test
    fun aPickedPhotoIsCompressedSentAndShownAsAPhoto() {
        // The shadowed MimeTypeMap is given the png mapping so the picked file is recognised as
        // image/png.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        val app = chat.open()
        val file = File(ctx.cacheDir, "pic.png").apply { writeBytes(png()) }
        // A content URI through the app's own FileProvider, like the one a gallery would hand
        // back.
        app.pick(FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file))
        app.waitUntil("photo sent") { chat.messages().size == 1 }
        val env = chat.envelope(chat.messages().single())
        assertEquals(MessageKind.IMAGE, env.kind)
        // The photo is re-encoded: the stored name keeps its stem with a .jpg extension, and the
        // mime becomes image/jpeg.
        assertEquals("pic.jpg" to "image/jpeg", env.fileName to env.mime)
        app.waitFor("Фото")
    }

    @Test
    fun aPickedFileGoesToThePeerAndOneOverTheLimitIsRefusedWithTheToast() {
        val app = chat.open()
        // 33_554_433 bytes is 32 × 1024 × 1024 + 1, one byte over the limit the toast names;
        // setLength sizes the file without writing its bytes.
        val big = File(ctx.cacheDir, "big.bin").apply { RandomAccessFile(this, "rw").use { it.setLength(33_554_433) } }
        app.pick(Uri.fromFile(big))
        // The refusal shows only as a toast, and the next line checks that nothing was stored.
        app.waitUntil("toast") { ShadowToast.getTextOfLatestToast() == "Файл больше 32 МБ" }
        assertTrue(chat.messages().isEmpty())
        app.pick(Uri.fromFile(File(ctx.cacheDir, "plan.txt").apply { writeText("план") }))
        app.waitUntil("sent") { chat.messages().size == 1 }
        // A small file is sent as it is: the name is kept and the bytes decode back to the
        // original text.
        assertEquals("plan.txt" to "план", chat.envelope(chat.messages().single()).let { it.fileName to it.bytes?.decodeToString() })
    }

    @Test
    fun aHeldMicSendsAVoiceMessageThatShowsItsLengthAndPlays() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every source the shadow player opens reports 3_000 ms and prepares with no delay, so the
        // bubble label reads 0:03.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        val app = chat.open()
        // The hold is 1.5 s, but the label follows the provider's 3 s duration, not the hold time.
        app.hold("Удерживайте, чтобы записать голосовое", 1_500)
        app.waitUntil("voice sent") { chat.messages().size == 1 }
        val env = chat.envelope(chat.messages().single())
        // Voice messages are stored as audio/mp4 with a file name that starts with voice_.
        assertTrue(env.fileName!!.startsWith("voice_") && env.mime == "audio/mp4")
        app.waitFor("Голосовое · 0:03")
        app.click("Голосовое · 0:03")
        // A progress bar appearing on screen is taken as the sign that playback began.
        app.waitUntil("playing") { app.nodes().any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null } }
    }

    @Test
    fun aVideoNotePlaysInItsCircleCroppedToFillIt() {
        val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
        // Collects each MediaPlayer the app creates, together with its shadow, so the test can
        // reach the one behind the video-note view.
        ShadowMediaPlayer.setCreateListener { player, shadow -> players += player to shadow }
        // A 300 ms preparation delay keeps the player unprepared for a while after it is opened.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 300) }
        // Seeded through the repository, not recorded; the test expects this name and mime to show
        // as the bubble labelled "Видеокружок".
        val app = chat.open(seed = { repo.sendAttachment(peer, ByteArray(64) { 3 }, "video/mp4", "vnote_1.mp4", null, null) })
        app.waitFor("Видеокружок")
        app.click("Видеокружок")
        // Walks the view tree depth first, because the player view sits inside the Compose
        // hierarchy and can only be found by its type.
        fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
        lateinit var view: VideoNoteCirclePlayerView
        app.waitUntil("player view") { app.activity.window.decorView.all().firstNotNullOfOrNull { it as? VideoNoteCirclePlayerView }?.also { view = it } != null }
        // The player view's first child is taken to be its TextureView.
        val texture = view.getChildAt(0) as TextureView
        // The display hands the view its surface; the 640x480 video then plays while its circle
        // asks again, and a start before it is prepared fails as on a device.
        val surface = SurfaceTexture(false)
        texture.setSurfaceTexture(surface)
        // Calling the listener directly makes the test fail at once if the view never registered
        // one.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, texture.width, texture.height)
        // The last player created is the one the surface was just handed to.
        val (player, shadow) = players.last()
        shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        // The video size is written into the shadow's private fields by reflection; the names must
        // match Robolectric's fields, or getDeclaredField throws.
        for ((field, size) in listOf("videoWidth" to 640, "videoHeight" to 480)) {
            ShadowMediaPlayer::class.java.getDeclaredField(field).apply { isAccessible = true }.setInt(shadow, size)
        }
        // The attachment is written to a file and the view plays its path; the !! fails the test
        // if no file comes back.
        view.play(runBlocking { repo.materializeAttachmentFile(chat.messages().single())!!.absolutePath })
        app.waitUntil("playing") { player.isPlaying }
        app.idle()
        // A square circle shows the middle of the wider video at full height.
        val m = FloatArray(9).also { texture.getTransform(Matrix()).getValues(it) }
        // The view is square, width w. To fill it, the 640x480 video keeps full height with y
        // scale 1 and has x scaled by 640/480 = 4/3, giving content 4w/3 wide. Centring it shifts
        // it left by (4w/3 − w)/2 = w/6.
        assertEquals(listOf(640f / 480f, 1f, -texture.width / 6f), listOf(m[Matrix.MSCALE_X], m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X]))
    }

    @Test
    fun withNoCameraTheVideoNoteSaysSoAndTheChatStillSends() {
        // Both permissions are granted, so the flow gets as far as the camera, which this
        // environment does not provide.
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val app = chat.open()
        app.click("Переключить на видеокружок")
        // A 6 s hold of the record button; with no camera the app answers with the toast saying
        // the camera is getting ready.
        app.hold("Записать видеокружок", 6_000)
        app.waitUntil("no camera") { ShadowToast.getTextOfLatestToast() == "Камера готовится…" }
        // After that failure the voice recorder and the text composer must still work, so two
        // messages get stored.
        app.click("Переключить на голосовое")
        app.hold("Удерживайте, чтобы записать голосовое", 1_500)
        app.type("Сообщение", "текст")
        app.click("Отправить")
        app.waitUntil("voice and text sent") { chat.messages().size == 2 }
    }

    @Test
    fun aFileBubbleOpensInAnotherAppThroughTheFileProvider() {
        val app = chat.open { repo.sendAttachment(peer, "hello".toByteArray(), "text/plain", "notes.txt", null, null) }
        app.waitFor("notes.txt")
        app.click("Открыть в другом приложении")
        // The permission requests of the start come first.
        var started: Intent? = null
        // Polls the started activities, keeping the first ACTION_VIEW one found and passing over
        // any others.
        app.waitUntil("intent") { started = shadowOf(app.activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } ?: started; started != null }
        val view = started!!
        assertEquals(Intent.ACTION_VIEW to "text/plain", view.action to view.type)
        // The URI must carry the app's FileProvider authority, and the read grant is what lets the
        // other app open it.
        assertEquals("${ctx.packageName}.fileprovider", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun theImageViewerSavesToMediaStore() {
        val app = chat.open { repo.sendAttachment(peer, png(), "image/png", "a.png", null, null) }
        app.waitFor("Фото")
        app.click("Фото")
        app.waitFor("Сохранить в галерею")
        app.idle(500)
        app.click("Сохранить в галерею")
        app.waitUntil("saved") { ShadowToast.getTextOfLatestToast() == "Сохранено в галерею" }
        // The save is checked through the shadow content resolver's recorded inserts, by a URI
        // under an images collection.
        assertTrue(shadowOf(ctx.contentResolver).insertStatements.any { it.uri.toString().contains("images") })
    }

    @Test
    fun theGalleryListsTheChatsPhotos() {
        // One text and two photos are seeded; the gallery must list both photo names.
        val app = chat.open("текст") {
            for (name in listOf("a.png", "b.png")) repo.sendAttachment(peer, png(), "image/png", name, null, null)
        }
        app.click("Ещё")
        app.click("Галерея")
        app.waitUntil("gallery") { app.has("Фото и видео") && app.has("a.png") && app.has("b.png") }
    }

    @Test
    fun aPdfBubbleOpensTheViewerThatSavesToDownloads() {
        // Robolectric has no PDF engine, so the pages themselves aren't rendered here.
        val app = chat.open { repo.sendAttachment(peer, TWO_PAGES.toByteArray(), "application/pdf", "doc.pdf", null, null) }
        app.waitFor("PDF · doc.pdf")
        app.click("PDF · doc.pdf")
        app.waitFor("Сохранить PDF")
        app.click("Сохранить PDF")
        app.waitUntil("saved") { ShadowToast.getTextOfLatestToast() == "PDF сохранён в «Загрузки»" }
        // As with images, the save is checked by a recorded insert whose URI names downloads.
        assertTrue(shadowOf(ctx.contentResolver).insertStatements.any { it.uri.toString().contains("downloads") })
    }
}

/**
 * A minimal PDF with a catalog, a page tree whose Count is 2 and two 200x200 pages, and no xref
 * table; it is enough for the bubble and the viewer, since no pages get rendered here.
 */
private val TWO_PAGES = """%PDF-1.4
1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj
2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj
3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >> endobj
4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >> endobj
trailer << /Root 1 0 R >>
%%EOF
"""
