/*
 * Writes sanitized, timestamped lines to a global runtime log under the app's files directory.
 * When a session id is given, it also writes them to a per-session copy. After each append, a file
 * over the byte limit is rewritten to its last 300 lines. readRuntimeLog returns the last 80 lines
 * of the global file only. The same context also answers instant-app and package queries and seeds
 * a provider graph for configurationManager.
 */
package app.diagnostics2

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Process
import app.bundles.ProviderBundle
import app.collections.CollectionExtensions
import app.collections.EmptyList
import app.composition.CompositeProvider
import app.transport.ConfigurationRepository
import app.configuration.DefaultProvider
import app.configuration.ManagerFactory
import app.di.CachedProvider
import app.di.InstanceProvider
import app.input.TextInputUtils
import app.linking.LinkedProvider
import app.providers.IndexedProvider
import app.redaction.LogSanitizer
import app.session.CurrentTimeMillisFunction
import app.support.Assembly
import app.support.Binding
import app.support.Record
import app.text.StringComparisons
import app.text.StringUtils
import app.widget.WidgetRenderer
import app.wiring.KeyedProvider
import files.FileIo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * - appends timestamped lines to logs/runtime.log and, for a session, to sessions/<id>/runtime.log
 * - a log file over 262144 bytes is cut down to its last 300 lines
 */
class RuntimeLogger {

    /**
     * The no-argument constructor leaves this null, and every method except configurationManager
     * then fails with NullPointerException through the !! dereference.
     */
    @JvmField
    var context: Context? = null

    /**
     * flag is not stored.
     */
    constructor(context: Context, flag: Boolean) {
        this.context = context
    }

    constructor()

    fun log(message: String, currentSessionId: String?) {
        val sanitized = LogSanitizer.sanitize(message)
        val trimmed = StringUtils.take(2000, sanitized)
        // Locale.US keeps the digits and separators the same on every device locale.
        val timeStamp = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS",
            Locale.US,
        ).format(Date())

        val line = "$timeStamp ${trimmed}\n"

        // The global log is written and trimmed before any session log, so it gets the line even
        // when the session write later fails.
        val logFile = File(this.context!!.filesDir, "$LOGS_DIR_NAME/$RUNTIME_LOG_FILE")
        var parentFile = logFile
        var parentDir = parentFile.parentFile
        parentDir?.mkdirs()
        FileIo.appendText(logFile, line)
        trimLogFile(logFile)

        // A null or blank session id skips the per-session copy entirely.
        var sessionId = currentSessionId
            ?.takeIf { !StringUtils.isBlank(it) }

        if (sessionId != null) {
            val sessionsDirectory = File(this.context!!.filesDir, SESSION_DIR_NAME)
            var sessionFile = CurrentTimeMillisFunction.instance
            sessionsDirectory.mkdirs()

            // The id goes through two replace calls mapping '/' and '\\' to '_', so it forms one
            // folder name under sessions rather than nested path segments.
            val sessionFolderName = StringComparisons.replace(
                StringComparisons.replace(sessionId, '/', '_'),
                '\\',
                '_',
            )

            val folderFile = File(sessionsDirectory, sessionFolderName)
            val sessionLogFile = File(folderFile, RUNTIME_LOG_FILE)
            var logFileParentDir = sessionLogFile
            var parentSessionFile = logFileParentDir.parentFile
            parentSessionFile?.mkdirs()
            FileIo.appendText(sessionLogFile, line)
            trimLogFile(sessionLogFile)
        }
    }

    fun isCallerInstantApp(): Boolean {
        val currentContext = this.context!!
        // This branch covers calls from this process and calls outside any binder transaction,
        // where the calling uid equals our own.
        if (Binder.getCallingUid() == Process.myUid()) {
            return TextInputUtils.isInstantApp2(currentContext)
        }
        val packageManager = currentContext.packageManager
        val packageName = packageManager.getNameForUid(Binder.getCallingUid())
        // getNameForUid returns null for an unknown uid, which counts as not an instant app.
        if (packageName != null) {
            return currentContext.packageManager.isInstantApp(packageName)
        }
        return false
    }

    /**
     * PackageManager throws NameNotFoundException when the package is not installed, and it
     * propagates to the caller.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getPackageInfo(flags: Int, packageName: String): PackageInfo {
        val packageInfo = this.context!!.packageManager.getPackageInfo(packageName, flags)
        return packageInfo
    }

    /**
     * Unlike the other methods, this one checks the context and throws IllegalStateException when
     * it is missing.
     */
    fun configurationManager(): ConfigurationRepository {
        val value = this.context
        if (value == null) {
            val msg = Context::class.java.canonicalName + " must be set"
            throw IllegalStateException(msg.toString())
        }

        var property = ConfigurationRepository()
        property.baseProvider = CachedProvider.of(DefaultProvider.INSTANCE)
        val contextProvider = InstanceProvider(0, value)
        property.contextProvider = contextProvider
        val contextWrapper = IndexedProvider(1, contextProvider)
        property.bindingProvider = CachedProvider.of(Binding(contextProvider, 1, contextWrapper))
        // Later providers read back fields assigned just above, so reordering these assignments
        // would pass nulls into the wiring.
        val storedContextProvider = property.contextProvider
        property.keyedProvider = KeyedProvider(12, storedContextProvider)
        val indexedProvider = CachedProvider.of(IndexedProvider(18, storedContextProvider))
        val keyedProvider = property.keyedProvider
        // The one sharedProvider instance fills several slots of the record, composite, bundle and
        // assembly below.
        val sharedProvider = CachedProvider.of(LinkedProvider(keyedProvider, 7, indexedProvider))
        property.sharedProvider = sharedProvider
        val renderer = WidgetRenderer(6)
        val currentContextProvider = property.contextProvider
        val record = Record(currentContextProvider, sharedProvider, renderer, 15)
        val baseProvider = property.baseProvider
        val bindingProvider = property.bindingProvider
        val composite = CompositeProvider(baseProvider, bindingProvider, record, sharedProvider, sharedProvider, 2)
        val bundle = ProviderBundle(
            currentContextProvider,
            bindingProvider,
            sharedProvider,
            record,
            baseProvider,
            sharedProvider,
            sharedProvider,
            2
        )
        val assembly = Assembly(baseProvider, sharedProvider, record, sharedProvider, 6)
        property.rootProvider = CachedProvider.of(ManagerFactory(composite, bundle, assembly))
        return property
    }

    companion object {

        private val MAX_RUNTIME_LOG_BYTES = (4 * 64 * 1024).toLong() // 262144
        private val SESSION_DIR_NAME = "sessions"
        private val LOGS_DIR_NAME = "logs"
        private val RUNTIME_LOG_FILE = "runtime.log"

        @JvmStatic
        fun readRuntimeLog(logger: RuntimeLogger): List<String> {
            // Only the global file is read, never the per-session copies, and each returned line
            // is sanitized again.
            val logFile = File(logger.context!!.filesDir, LOGS_DIR_NAME + "/" + RUNTIME_LOG_FILE)
            if (!logFile.exists()) {
                return EmptyList.INSTANCE
            }

            return CollectionExtensions
                .takeLast(80, FileIo.readLines(logFile))
                .map { LogSanitizer.sanitize(it) }
        }

        @JvmStatic
        fun trimLogFile(logFile: File) {
            val length = logFile.length()
            // File.length() is 0 for a missing file, so a missing or small file returns here; a
            // file of exactly 262144 bytes is kept as is.
            if (length <= MAX_RUNTIME_LOG_BYTES) {
                return
            }

            // A 300,000-byte file of 5,000 lines is rewritten as its last 300 lines joined and
            // ended with "\n", whatever their size.
            val lines = FileIo.readLines(logFile)
            val backupLines = CollectionExtensions.takeLast(
                300,
                lines,
            )
            val backup = CollectionExtensions.joinToString(
                backupLines,
                "\n",
                null, "\n",
                null,
                58,
            )

            FileIo.writeText(logFile, backup)
        }
    }
}
