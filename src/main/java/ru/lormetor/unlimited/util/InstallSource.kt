package ru.lormetor.unlimited.util

import android.content.pm.PackageManager
import android.os.Build

/** Where the app was installed from, as the package manager reports its installer. */
object InstallSource {
    private const val PLAY_STORE = "com.android.vending"

    /** True when Google Play installed this package; an unknown installer counts as not Play. */
    fun installedFromPlayStore(pm: PackageManager, packageName: String): Boolean = runCatching {
        // getInstallSourceInfo exists from API 30 (R) on; older releases only offer the deprecated
        // getInstallerPackageName.
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(packageName)
        }
        // A null installer, or a lookup that throws for an unknown package, gives false.
        installer == PLAY_STORE
    }.getOrDefault(false)
}
