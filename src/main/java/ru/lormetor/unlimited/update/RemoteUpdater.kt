/*
 * Checks a JSON manifest at a given URL for a newer build, downloads the APK into the app cache,
 * and hands it to the system package installer through a FileProvider content URI. The throttle
 * check reads a timestamp that only markCheckedNow writes, so a caller has to record each check
 * itself. Both network paths share one connection setup and run on Dispatchers.IO. fetchOffer
 * compares the manifest's versionCode with the installed one, and downloadApk then triggerInstall
 * act on the offered apkUrl.
 */
package ru.lormetor.unlimited.update

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Полу-автоматика: сервер по адресу манифеста отдаёт JSON; при новой версии
 * APK скачивается в кеш, затем открывается системный установщик (как у ручной загрузки).
 *
 * Это не тихое OTA: пользователь должен явно подтвердить **установку** (требование Android).
 */
object RemoteUpdater {

    private const val TAG = "RemoteUpdater"

    private const val KEY_LAST_CHECK_MS = "last_check_ms"

    private const val PREFS_NAME = "mesh_remote_updates"

    /** Минимальная пауза между автоматическими проверками. */
    private const val MIN_INTERVAL_MS = 4 * 60 * 60 * 1000L

    /**
     * A validated manifest entry; notes is null when both the changelog and notes fields are
     * missing or blank.
     */
    data class Offer(
        val versionCode: Long,
        val versionName: String,
        val apkUrl: String,
        val notes: String?,
    )

    /**
     * Returns 0 when the package lookup throws, so any manifest with a positive versionCode then
     * counts as newer.
     */
    fun currentVersionCode(pm: PackageManager, packageName: String): Long {
        return try {
            @Suppress("DEPRECATION")
            val pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA)
            // On API 28+ longVersionCode also carries versionCodeMajor in its upper 32 bits; older
            // devices only have the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        } catch (_: Exception) {
            0L
        }
    }

    fun shouldSkipCheckDueToThrottle(context: Context): Boolean {
        val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val last = p.getLong(KEY_LAST_CHECK_MS, 0L)
        // With nothing stored, last is 0 and no check is skipped. After a check at 10:00, a call
        // at 13:59 is skipped because the interval is 14,400,000 ms. A clock moved backwards gives
        // a negative difference, which also skips.
        return System.currentTimeMillis() - last < MIN_INTERVAL_MS
    }

    fun markCheckedNow(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis())
            .apply()
    }

    /**
     * @return [Offer], если на сервере **новее**, чем установленный APK; иначе null.
     */
    suspend fun fetchOffer(context: Context, manifestUrl: String): Offer? {
        val offer = withContext(Dispatchers.IO) {
            val url = manifestUrl.trim()
            // Blank or non-http URLs return null before any network call; plain http passes with
            // only a warning.
            if (url.isBlank() || !url.startsWith("http", ignoreCase = true)) return@withContext null
            if (!url.startsWith("https://", ignoreCase = true)) {
                Log.w(TAG, "Рекомендуется использовать HTTPS для манифеста обновления")
            }
            // return@withContext null leaves only the IO block, and the elvis after it then
            // returns null from fetchOffer.
            val raw = downloadText(url).getOrElse { e ->
                Log.w(TAG, "manifest fetch failed", e)
                return@withContext null
            }
            parseManifest(raw) ?: run {
                Log.w(TAG, "manifest JSON parse failed")
                null
            }
        } ?: return null
        val cur = currentVersionCode(context.packageManager, context.packageName)
        // A strict comparison: manifest 42 against installed 41 yields the offer, while an equal
        // code yields null.
        return if (offer.versionCode > cur) offer else null
    }

    /**
     * A missing or wrongly typed versionCode, versionName or apkUrl, or malformed JSON, throws
     * inside runCatching and becomes null.
     */
    private fun parseManifest(json: String): Offer? = runCatching {
        val j = JSONObject(json.trim())
        val vc = j.getLong("versionCode")
        val vn = j.getString("versionName").trim()
        val apk = j.getString("apkUrl").trim()
        // runCatching is inline, so this return exits parseManifest directly with null.
        if (vc <= 0L || vn.isEmpty() || !apk.startsWith("http", ignoreCase = true)) return null
        // optString gives an empty string for an absent key, so changelog wins and notes is only
        // the fallback.
        val notes = j.optString("changelog").trim().takeIf { it.isNotEmpty() }
            ?: j.optString("notes").trim().takeIf { it.isNotEmpty() }
        Offer(versionCode = vc, versionName = vn, apkUrl = apk, notes = notes)
    }.getOrNull()

    /** Полный APK в `cacheDir/updates/mesh_update.apk`. */
    suspend fun downloadApk(context: Context, apkUrl: String, onProgress: ((pct: Int?) -> Unit)? = null): Result<File> =
        withContext(Dispatchers.IO) {
            runCatching {
                val conn = prepareConnection(URL(apkUrl.trim()))
                try {
                    val code = conn.responseCode
                    if (code !in 200..299) error("HTTP $code")
                    // An unknown length (-1) makes every chunk report null progress instead of a
                    // percentage.
                    val total = conn.contentLength.takeIf { it > 0 } ?: -1
                    val dir = File(context.cacheDir, "updates").apply { mkdirs() }
                    val out = File(dir, "mesh_update.apk")
                    out.delete()
                    BufferedInputStream(conn.inputStream.buffered()).use { inp ->
                        FileOutputStream(out).use { fo ->
                            val buf = ByteArray(64 * 1024)
                            var read = 0L
                            while (true) {
                                val n = inp.read(buf)
                                if (n == -1) break
                                fo.write(buf, 0, n)
                                read += n
                                if (total > 0) {
                                    // For example, 3,000,000 of 12,000,000 bytes reports 25.
                                    // coerceIn caps the value when the body exceeds the declared
                                    // length.
                                    onProgress?.invoke(((read * 100L) / total).toInt().coerceIn(0, 100))
                                } else {
                                    onProgress?.invoke(null)
                                }
                            }
                        }
                    }
                    // A body under 10,000 bytes is rejected and deleted, so it is never returned
                    // for installation.
                    if (!out.exists() || out.length() < 10_000L) {
                        out.delete()
                        error("Файл слишком маленький или пустой")
                    }
                    // Sends a final 100 even when the length was unknown.
                    onProgress?.invoke(100)
                    out
                } finally {
                    // Runs on success and on every error above, including a non-2xx status.
                    conn.disconnect()
                }
            }
        }

    /**
     * true means the user must first allow installs from this app;
     * intentOpenInstallSourcesSettings opens that screen for the given package.
     */
    fun cannotInstallPackagesYet(pm: PackageManager): Boolean =
        !pm.canRequestPackageInstalls()

    fun intentOpenInstallSourcesSettings(packageName: String): Intent =
        Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            data = Uri.parse("package:$packageName")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

    /** Сразу открыть экран установки; Activity из UI. */
    fun triggerInstall(activity: Activity, apkFile: File): Boolean {
        val app = activity.applicationContext
        val uri = try {
            // The authority must match a provider declared as packageName.fileprovider whose paths
            // cover the file; otherwise this throws and the method returns false.
            FileProvider.getUriForFile(
                app,
                "${app.packageName}.fileprovider",
                apkFile,
            )
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "FileProvider URI", e)
            return false
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Without the read grant the installer could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Returns false when no activity handles the package-archive view intent.
        return try {
            activity.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    private fun prepareConnection(url: URL): HttpURLConnection =
        (url.openConnection() as HttpURLConnection).apply {
            // HttpURLConnection still does not follow redirects that switch protocol, such as http
            // to https.
            instanceFollowRedirects = true
            connectTimeout = 15_000
            readTimeout = 120_000
            setRequestProperty("User-Agent", "Covert-RemoteUpdater/1 (Android)")
        }

    private fun downloadText(url: String): Result<String> = runCatching {
        val conn = prepareConnection(URL(url))
        try {
            val code = conn.responseCode
            if (code !in 200..299) error("HTTP $code")
            // The body is always decoded as UTF-8, whatever charset the response declares.
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            text
        } finally {
            conn.disconnect()
        }
    }
}
