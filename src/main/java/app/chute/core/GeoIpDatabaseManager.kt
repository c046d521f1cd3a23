/*
 * Keeps one IP lookup database per GeoIpSource entry in the klnekit folder of the app's files
 * directory, and opens each one through KLGEOIP or KLASN. refresh fills any missing or empty file
 * from a bundled asset and places it under its target name with linkDatabase. It then tries to
 * open it, copying the asset once more if that fails. updateDatabase and importDatabase write a
 * download or a picked document next to the target and refuse anything under 128 KiB. They then
 * pass it to installDatabase, which checks it with the MaxMind Reader before moving it in and
 * reopening. getInfo reports the resulting file state.
 */
package app.chute.core

import android.content.Context
import android.util.Log
import com.CalreZa.KLNEKit.Utils.KLASN
import com.CalreZa.KLNEKit.Utils.KLGEOIP
import com.maxmind.db.Reader
import config.SettingsStore
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import android.net.Uri
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object GeoIpDatabaseManager {
    private const val TAG = "GeoIpDatabaseManager"

    fun databaseFile(context: Context, database: GeoIpSource): File {
        // mkdirs runs on every call, so callers can write into the folder without checking first;
        // once the folder exists it does nothing.
        val dir = File(context.filesDir, "klnekit").apply { mkdirs() }
        return File(dir, database.fileName)
    }

    fun getInfo(context: Context, database: GeoIpSource): Info {
        val file = databaseFile(context, database)
        // Size and time fall back to 0 when the file is missing, and loaded comes from in-memory
        // state, so a file can exist while loaded is false.
        return Info(
            path = file.absolutePath,
            exists = file.exists(),
            sizeBytes = if (file.exists()) file.length() else 0L,
            lastModified = if (file.exists()) file.lastModified() else 0L,
            loaded = when (database) {
                GeoIpSource.GEOIP -> KLGEOIP.loaded
                GeoIpSource.IPASN -> KLASN.reader != null
            },
        )
    }

    private fun copyBundledAsset(context: Context, database: GeoIpSource, target: File) {
        // Copy through a staging file beside the target, then rename over it, so the target
        // is never left half-written.
        val staging = File(target.parentFile, database.fileName + ".bundled")
        try {
            context.assets.open(database.assetName).use { input ->
                staging.outputStream().use { output -> input.copyTo(output) }
            }
            // REPLACE_EXISTING lets the asset overwrite a damaged target; once the move succeeds,
            // the finally delete finds nothing to remove.
            Files.move(staging.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            staging.delete()
        }
    }

    // Places the database under its target name as a hard link, or as a copy where linking fails.
    private fun linkDatabase(database: GeoIpSource, target: File) {
        // An absent or empty source is never linked, so a zero-byte file cannot hide a working
        // entry.
        if (!target.isFile || target.length() == 0L) return

        val current = File(target.parentFile!!, database.targetName)
        // Equal size and modification time count as up to date: a hard link shares both with its
        // source, and the copy fallback sets the time to match, so repeated refreshes skip the
        // work.
        if (current.isFile &&
            current.length() == target.length() &&
            current.lastModified() == target.lastModified()
        ) return

        val staging = File(target.parentFile, "${database.targetName}.new")
        try {
            // Removes a staging file left by an interrupted run, because createLink fails when the
            // path already exists.
            staging.delete()
            runCatching { Files.createLink(staging.toPath(), target.toPath()) }
                .getOrElse {
                    Files.copy(target.toPath(), staging.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    staging.setLastModified(target.lastModified())
                }
            // ATOMIC_MOVE replaces the entry in a single rename, so opening the target name finds
            // either the old file or the new one.
            Files.move(
                staging.toPath(),
                current.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (error: Exception) {
            // Failures are only logged; tryOpen can still fall back to the plain file.
            Log.w(
                TAG,
                "could not place ${database.fileName} at ${current.name}",
                error,
            )
        } finally {
            staging.delete()
        }
    }

    private fun tryOpen(database: GeoIpSource, target: File): Boolean {
        // The target-name entry is tried first and the plain file second; any stops at the first
        // file that opens, so the plain file is used only when the entry is missing, empty or
        // refused.
        return listOf(File(target.parentFile!!, database.targetName), target)
            .any { file ->
                file.isFile && file.length() != 0L && when (database) {
                    GeoIpSource.GEOIP -> KLGEOIP.openDB(file.absolutePath)
                    GeoIpSource.IPASN -> KLASN.openDB(file.absolutePath)
                }
            }
    }

    @Synchronized
    fun refresh(context: Context) {
        GeoIpSource.entries.forEach { database ->
            val target = databaseFile(context, database)
            // An exception from this first copy is not caught here and leaves refresh.
            if (!target.exists() || target.length() == 0L) copyBundledAsset(context, database, target)
            linkDatabase(database, target)

            if (!tryOpen(database, target)) {
                // Copies the asset over whatever failed to open; linking runs only if that copy
                // succeeded.
                runCatching { copyBundledAsset(context, database, target) }
                    .onSuccess { linkDatabase(database, target) }
                if (!tryOpen(database, target)) {
                    Log.w(TAG, "${database.fileName} could not be opened; ${database.assetName} rules will not match")
                }
            }
        }
    }

    /**
     * Checks that the file reads as a MaxMind database, moves it into place and opens it.
     */
    @Throws(IOException::class)
    fun installDatabase(context: Context, database: GeoIpSource, source: File): Info {
        // Reader throws if the file does not read as a MaxMind database, which happens before any
        // move, so the installed file stays as it was.
        Reader(source).close()

        // Uses the same monitor as refresh, so a refresh cannot interleave with the move and the
        // reopen.
        return synchronized(this) {
            val target = databaseFile(context, database)
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            linkDatabase(database, target)
            if (!tryOpen(database, target)) {
                Log.w(TAG, "${database.fileName} was installed but could not be opened")
            }
            getInfo(context, database)
        }
    }

    /**
     * Downloads [database] from its custom URL (the default where none is set) and installs it; a
     * non-2xx answer or a file under 128 KiB fails and leaves the installed database alone.
     */
    fun updateDatabase(context: Context, database: GeoIpSource): Info {
        val appContext = context.applicationContext
        val custom = SettingsStore(appContext).prefs.getString(database.urlKey, "").orEmpty()
        // The per-source lock stops two updates or imports of one source from sharing the staging
        // file; the download itself runs outside the manager-wide lock.
        synchronized(database.lock) {
            val target = databaseFile(appContext, database)
            val temp = File(target.parentFile, database.fileName + ".download")
            val connection = URL(custom.ifBlank { database.defaultUrl }).openConnection() as HttpURLConnection
            // 15 seconds to connect, 60 seconds for each read.
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.instanceFollowRedirects = true
            connection.requestMethod = "GET"
            try {
                val code = connection.responseCode
                if (code !in 200..299) throw IllegalStateException("Download failed: HTTP $code")
                connection.inputStream.use { input -> temp.outputStream().use { input.copyTo(it) } }
                // 128 * 1024 is 131072 bytes; a smaller body throws before installDatabase is
                // called.
                if (temp.length() < 128 * 1024) throw IllegalStateException("Downloaded database is invalid or incomplete")
                return installDatabase(appContext, database, temp)
            } finally {
                connection.disconnect()
                // After a successful install the file has been moved away, so this removes only a
                // rejected or partial download.
                if (temp.exists()) temp.delete()
            }
        }
    }

    /** Copies the document [uri] in and installs it as [database]; a file under 128 KiB is refused. */
    fun importDatabase(context: Context, database: GeoIpSource, uri: Uri): Info {
        val appContext = context.applicationContext
        synchronized(database.lock) {
            val target = databaseFile(appContext, database)
            val temp = File(target.parentFile, database.fileName + ".import")
            try {
                val input = appContext.contentResolver.openInputStream(uri)
                    ?: throw IllegalStateException("Unable to open the selected file")
                input.use { source -> temp.outputStream().use { source.copyTo(it) } }
                // The failure message comes from a string resource, so callers can show it
                // directly.
                check(temp.length() >= 128 * 1024L) { appContext.getString(com.calreza.chute.R.string.geoip_import_too_small) }
                return installDatabase(appContext, database, temp)
            } finally {
                temp.delete()
            }
        }
    }
}
