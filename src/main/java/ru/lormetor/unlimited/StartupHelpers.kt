package ru.lormetor.unlimited

import android.util.Log
import ru.lormetor.unlimited.notify.MessageNotifier
import ru.lormetor.unlimited.ui.theme.ThemeMode

/** Log tags of the start-up work. */
object AppTags {
    const val ATTACH_OUT = "AttachOut"
    const val TRANSPORT = "Transport"
}

object AppLog {
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}

/** The stored theme key ("system", "light", "dark") as a [ThemeMode]; anything else follows the system. */
fun themeKeyToMode(key: String): ThemeMode = when (key) {
    "light" -> ThemeMode.LIGHT
    "dark" -> ThemeMode.DARK
    else -> ThemeMode.SYSTEM
}

/** First work after bootstrap: the notification channels exist before anything posts to them. */
fun bootstrapInit(activity: MainActivity) {
    MessageNotifier.ensureChannels(activity)
}
