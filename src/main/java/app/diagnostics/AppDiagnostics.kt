/*
 * Writes timestamped lines to an app-private runtime log, can copy each line into a per-session
 * log, and reads back the tail of the main log. It also lists installed apps, looks up package
 * info and checks whether the binder caller is an instant app, all through the stored context's
 * package manager. trimLogFile runs after every append to either log.
 */
package app.diagnostics

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import com.CalreZa.KLNEKit.Manager.KLLogManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppDiagnostics {
    val context: Context

    /**
     * This overload keeps the given context as it is, while the Int overload stores its
     * application context.
     */
    constructor(context: Context, marker: Byte) {
        this.context = context
    }

    constructor(context: Context, kind: Int) {
        this.context = context.applicationContext
    }

    fun logMessage(
        message: String,
        sessionPath: String?,
    ) {
        // Each line is a local timestamp with milliseconds, a space, the message after
        // redactedText cut to 2,000 characters, and a newline.
        val line =
            String.format(
                Locale.US,
                "%s %s\n",
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date()),
                KLLogManager.redactedText(message).take(2_000),
            )
        File(context.filesDir, "logs/runtime.log").apply {
            parentFile?.mkdirs()
            appendText(line)
            trimLogFile(this)
        }
        sessionPath?.takeUnless(String::isBlank)?.let { path ->
            val sessionDirectory = File(context.filesDir, "sessions")
            sessionDirectory.mkdirs()
            // Slashes and backslashes become underscores, so "a/b" writes to
            // sessions/a_b/runtime.log as one directory, not nested ones; null or blank paths skip
            // this copy.
            File(
                File(sessionDirectory, path.replace('/', '_').replace('\\', '_')),
                "runtime.log",
            ).apply {
                parentFile?.mkdirs()
                appendText(line)
                trimLogFile(this)
            }
        }
    }

    /**
     * User apps come before system and updated system apps because false sorts first, then labels
     * in case-insensitive order; a blank label falls back to the package name.
     */
    fun getInstalledApps(): List<AppInfo> {
        val packageManager = context.packageManager
        // API 33 and later need the ApplicationInfoFlags overload, and older releases only have
        // the Int one.
        val installedApplications =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
            } else {
                packageManager.getInstalledApplications(0)
            }

        // An app whose label or icon throws while loading is dropped, so the rest of the list is
        // still returned.
        return installedApplications.mapNotNull { app ->
            try {
                AppInfo(
                    appName = app.loadLabel(packageManager).toString().trim().ifEmpty { app.packageName },
                    packageName = app.packageName,
                    icon = app.loadIcon(packageManager),
                    isSystemApp = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0 || (app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0,
                )
            } catch (_: Exception) {
                null
            }
        }.sortedWith(compareBy<AppInfo> { it.isSystemApp }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.appName })
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getPackageInfo2(
        flags: Int,
        packageName: String,
    ): PackageInfo = context.packageManager.getPackageInfo(packageName, flags)

    /**
     * When the caller is this process, the app's own status is returned; otherwise the caller's
     * uid is resolved to a name, and a uid that resolves to no name counts as not instant.
     */
    fun isCallerInstantApp(): Boolean =
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            context.packageManager.isInstantApp
        } else {
            context.packageManager.getNameForUid(Binder.getCallingUid())
                ?.let(context.packageManager::isInstantApp)
                ?: false
        }

    companion object {
        @JvmStatic
        fun readRuntimeLog(diagnostics: AppDiagnostics): List<String> {
            val file = File(diagnostics.context.filesDir, "logs/runtime.log")
            return if (file.exists()) {
                // The whole file is read, but only the last 80 lines are returned, each sanitized
                // again.
                file.readLines().takeLast(80).map { KLLogManager.redactedText(it) }
            } else {
                emptyList()
            }
        }

        // Rewrites the log with a limited number of lines once it grows past 256 KiB.
        @JvmStatic
        fun trimLogFile(file: File) {
            if (file.length() <= 256 * 1_024L) {
                return
            }
            // Keeps the last 300 lines and ends with a newline, so the next append starts on its
            // own line.
            val retainedLines = file.readLines().takeLast(300).joinToString("\n", postfix = "\n")
            file.writeText(retainedLines)
        }
    }
}
