package ru.lormetor.unlimited.testing

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Choreographer
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.navigation.NavHostController
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import ru.lormetor.unlimited.MainActivity

/**
 * Drives the app as Android runs it: MainActivity started by Robolectric, the main looper idled
 * while background work runs on its own threads, and the screen read from Compose's semantics.
 */
class AppDriver(val activity: MainActivity = launch()) {
    companion object {
        /**
         * Frames wait for the clock, as on a device, instead of running at once: a Compose popup
         * polls its position every frame, so immediate frames would never let the looper go idle.
         */
        fun launch(intent: Intent? = null): MainActivity {
            ShadowChoreographer.setPaused(true)
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        }

        /** MainActivity opened on [route] by Navigation's explicit deep link (graph id 0, then the route's id), [args] its arguments. */
        fun launchAt(route: String, args: Bundle? = null): MainActivity = launch(
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                .putExtra("android-support-nav:controller:deepLinkIds", intArrayOf(0, "android-app://androidx.navigation/$route".hashCode()))
                .putExtra("android-support-nav:controller:deepLinkExtras", args),
        )
    }

    /**
     * Robolectric clears the main looper between tests; a dispatch that Compose's UI dispatcher had
     * posted then never comes, and the dispatcher waits for it for good. So the driver first runs
     * what the dispatcher holds, which lets it schedule again.
     */
    init {
        // `dispatchCallback` is private to AndroidUiDispatcher, so reflection is the only way to
        // run it by hand with the current time.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }
        (callback.get(ui) as Choreographer.FrameCallback).doFrame(System.nanoTime())
        // Each driver starts with an empty FileProvider cache, so a file path shared from this
        // test resolves under its own directories.
        forgetFileProviderRoots()
    }

    /**
     * Lets background threads and the main looper run for [ms]. Compose lays out pending changes
     * when its view draws, which the host doesn't do, so each step lays the windows out itself.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle(ms: Long = 100) {
        var left = ms
        while (left > 0) {
            // A real sleep lets background threads run. The looper's clock then moves by the same
            // 10 ms. A duration that is not a multiple of 10 rounds up: idle(15) runs for 20 ms.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Only roots with pending work are laid out, so idle roots aren't measured every step.
            roots().filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
            left -= 10
        }
    }

    /** Every window's Compose roots: the activity's and its dialogs'. */
    private fun roots(): List<ViewRootForTest> = WindowManagerGlobal.getInstance().windowViews.flatMap { roots(it) }

    /**
     * Dialogs put a Compose root deeper in the view tree, so the whole tree is searched, the view
     * itself included.
     */
    private fun roots(v: View): List<ViewRootForTest> =
        listOfNotNull(v as? ViewRootForTest) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())

    /** The app's NavHostController, found among the values the root composition remembers. */
    val nav: NavHostController
        get() {
            // Fields are searched up the superclass chain, as the private fields may be declared
            // in a parent class.
            fun Any.field(name: String): Any {
                var c: Class<*>? = javaClass
                while (c != null) {
                    c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(this) }
                    c = c.superclass
                }
                error("no field $name in $javaClass")
            }
            val content = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as AbstractComposeView
            // This chain follows Compose's private field names. If a renamed field is missing, the
            // getter fails with `field`'s error.
            val slots = content.field("composition").field("original").field("slotTable").field("slots") as Array<*>
            return slots.filterIsInstance<NavHostController>().first()
        }

    /** The route of the screen on top, with its arguments filled in (e.g. "chat/<peer>/_"); null before the app shows one. */
    fun route(): String? = runCatching { nav }.getOrNull()?.currentBackStackEntry?.let { e ->
        e.arguments?.keySet().orEmpty().fold(e.destination.route ?: return null) { r, k -> r.replace("{$k}", e.arguments?.getString(k) ?: "") }
    }

    fun nodes(): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        // The unmerged tree is used, so each node keeps only its own texts, not those merged up
        // from children.
        return roots().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text and content description on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String): Boolean = texts().any { it.contains(text) }

    /** Waits until [text] shows, failing with what the screen shows instead. */
    fun waitFor(text: String, timeoutMs: Long = 30_000) {
        var waited = 0L
        while (!has(text)) {
            // The timeout is checked before each wait of 50 ms. With the default, that allows up
            // to 600 waits.
            check(waited < timeoutMs) { "'$text' not on screen: ${texts()}" }
            idle(50)
            waited += 50
        }
    }

    /** Waits until [cond] holds, failing with [what]. */
    fun waitUntil(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
        var waited = 0L
        while (!cond()) {
            check(waited < timeoutMs) { "timed out: $what; on screen: ${texts()}" }
            idle(50)
            waited += 50
        }
    }

    /**
     * An exact match is preferred, so a short label isn't taken from a longer text that merely
     * contains it.
     */
    private fun find(text: String): SemanticsNode =
        nodes().firstOrNull { n -> n.texts().any { it == text } }
            ?: nodes().firstOrNull { n -> n.texts().any { it.contains(text) } }
            ?: error("'$text' not on screen: ${texts()}")

    /** Clicks the nearest clickable node at or above the node showing [text]. */
    fun click(text: String) {
        var n: SemanticsNode? = find(text)
        // Text nodes are seldom clickable themselves, so the click goes to the nearest ancestor
        // that has OnClick.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "'$text' is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the text field labelled or showing [label]. */
    fun type(label: String, value: String) {
        var n: SemanticsNode? = find(label)
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        checkNotNull(n) { "'$label' is not a text field" }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}

/**
 * FileProvider keeps the roots it has read in a static cache, with the directories of the test that
 * asked first; Robolectric gives each test its own, so each test starts with that cache empty.
 */
fun forgetFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
