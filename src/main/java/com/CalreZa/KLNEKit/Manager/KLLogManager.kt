package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Logs only when this level's priority is at or below fileLogLevel's priority and logSection is
 * not KLLogSection.None's mask. Otherwise it returns before getLog runs, so building the message
 * costs nothing when filtered out.
 */
fun KLLogDeveloper(getLog: () -> String) {
    val level = KLLogLevel.Developer
    if (!(level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask)) return
    // getLog is passed on still unevaluated; when it runs is left to logFromCaller.
    KLLogManager.logFromCaller({ getLog() }, level)
}

fun KLLogDeveloping(getLog: () -> String) {
    val level = KLLogLevel.Developing
    if (!(level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask)) return
    KLLogManager.logFromCaller({ getLog() }, level)
}

fun KLLogVerbose(getLog: () -> String) {
    val level = KLLogLevel.Verbose
    if (!(level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask)) return
    KLLogManager.logFromCaller({ getLog() }, level)
}

fun KLLogWarning(getLog: () -> String) {
    val level = KLLogLevel.Warning
    if (!(level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask)) return
    KLLogManager.logFromCaller({ getLog() }, level)
}

fun KLLogInfo(getLog: () -> String) {
    val level = KLLogLevel.Info
    if (!(level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask)) return
    KLLogManager.logFromCaller({ getLog() }, level)
}

fun KLLogNotify(getLog: () -> String) {
    val level = KLLogLevel.Notify
    if (!(level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask)) return
    KLLogManager.logFromCaller({ getLog() }, level)
}

/**
 * Fatal passes through the same filter, so it is also dropped when logSection equals None's mask.
 */
fun KLLogFatal(getLog: () -> String) {
    val level = KLLogLevel.Fatal
    if (!(level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask)) return
    KLLogManager.logFromCaller({ getLog() }, level)
}

/**
 * This variant is section-aware: shouldLog decides, given the section, which defaults to None.
 * getLog runs only once that check passes, and log receives the finished string.
 */
fun KLLogDeveloperFrom(getLog: () -> String, section: KLLogSection = KLLogSection.None) {
    val level = KLLogLevel.Developer
    if (!KLLogManager.shouldLog(level, section)) return
    KLLogManager.log(getLog(), level, section)
}

fun KLLogDevelopingFrom(getLog: () -> String, section: KLLogSection = KLLogSection.None) {
    val level = KLLogLevel.Developing
    if (!KLLogManager.shouldLog(level, section)) return
    KLLogManager.log(getLog(), level, section)
}

fun KLLogVerboseFrom(getLog: () -> String, section: KLLogSection = KLLogSection.None) {
    val level = KLLogLevel.Verbose
    if (!KLLogManager.shouldLog(level, section)) return
    KLLogManager.log(getLog(), level, section)
}

fun KLLogWarningFrom(getLog: () -> String, section: KLLogSection = KLLogSection.None) {
    val level = KLLogLevel.Warning
    if (!KLLogManager.shouldLog(level, section)) return
    KLLogManager.log(getLog(), level, section)
}

fun KLLogInfoFrom(getLog: () -> String, section: KLLogSection = KLLogSection.None) {
    val level = KLLogLevel.Info
    if (!KLLogManager.shouldLog(level, section)) return
    KLLogManager.log(getLog(), level, section)
}

fun KLLogNotifyFrom(getLog: () -> String, section: KLLogSection = KLLogSection.None) {
    val level = KLLogLevel.Notify
    if (!KLLogManager.shouldLog(level, section)) return
    KLLogManager.log(getLog(), level, section)
}

fun KLLogFatalFrom(getLog: () -> String, section: KLLogSection = KLLogSection.None) {
    val level = KLLogLevel.Fatal
    if (!KLLogManager.shouldLog(level, section)) return
    KLLogManager.log(getLog(), level, section)
}

/**
 * The engine's log: lines go to the run's log file (KLPath.logPath of KLRunManager.globalPath),
 * to a short in-memory history, and to the platform handler when one is set. It also holds the
 * redaction helpers that keep credentials out of what is logged, recorded or exported.
 */
object KLLogManager {
    private const val PLACEHOLDER = "<redacted>"
    private const val RECENT_LIMIT = 500
    private const val WARNING_KEY_LIMIT = 4096

    private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
    private val URL_USERINFO = Regex("([A-Za-z][A-Za-z0-9+.-]*://)([^/\\s@?#\"'<>]+)@")
    private val QUERY_ITEM = Regex("([?&])([^=&#\\s\"'<>]+)=([^&#\\s\"'<>]*)")
    private val URL_IN_TEXT = Regex("[A-Za-z][A-Za-z0-9+.-]*://[^\\s\"']+")
    private val KEY_AND_SEPARATOR = Regex("(?<![A-Za-z0-9_-])([A-Za-z][A-Za-z0-9_-]*)\"?(\\s*[=:]\\s*)")
    private val AUTH_SCHEME_VALUE = Regex("\\b(Bearer|Basic|Digest)\\s+[A-Za-z0-9._~+/=-]{6,}", RegexOption.IGNORE_CASE)
    private val CREDENTIAL_WORDS = listOf(
        "password", "passwd", "passphrase", "secret", "token", "psk", "credential", "cookie",
        "uuid", "authorization",
    )
    private val SENSITIVE_HEADERS = setOf("authorization", "proxy-authorization", "cookie", "set-cookie")

    /** The level the configuration asks for. None turns logging off (logSection reads None). */
    @Volatile
    var logLevel: KLLogLevel = KLLogLevel.Warning

    val fileLogLevel: KLLogLevel
        get() = logLevel

    /** The OR of the enabled KLLogSection masks. */
    @Volatile
    var logSection: Int = KLLogSection.All.mask
        get() = if (logLevel == KLLogLevel.None) KLLogSection.None.mask else field

    val logPath: String?
        get() = KLRunManager.globalPath?.logPath()

    @Volatile
    private var platformLogHandler: ((KLLogLevel, String) -> Unit)? = null

    private val lock = Any()
    private val recent = ArrayDeque<Map<String, Any?>>()
    private var writer: Writer? = null
    private var writerPath: String? = null
    private val warningTimes = ConcurrentHashMap<String, Long>()

    /** Kept apart from logLevel's own setter on the JVM. */
    @JvmName("applyLogLevel")
    fun setLogLevel(level: KLLogLevel) {
        logLevel = level
    }

    fun setLogSection(section: KLLogSection) {
        logSection = section.mask
    }

    fun setPlatformLogHandler(handler: ((KLLogLevel, String) -> Unit)?) {
        platformLogHandler = handler
    }

    /** Section None stands for "any section": it passes whenever some section is enabled. */
    fun shouldLog(level: KLLogLevel, section: KLLogSection): Boolean {
        if (level.priority > fileLogLevel.priority) return false
        val sections = logSection
        if (sections == KLLogSection.None.mask) return false
        return section == KLLogSection.None || (sections and section.mask) != 0
    }

    /** Logs getLog's text, headed by the simple name of the class that logged it. */
    fun logFromCaller(getLog: () -> String, level: KLLogLevel) {
        log("[${callerName()}] ${getLog()}", level, KLLogSection.None)
    }

    fun log(message: String, level: KLLogLevel, section: KLLogSection) {
        val text = "${LocalDateTime.now().format(TIME_FORMAT)} [${level.name}] $message"
        synchronized(lock) {
            recent.addLast(
                mapOf(
                    "time" to System.currentTimeMillis() / 1000.0,
                    "level" to level.name,
                    "section" to section.name,
                    "text" to text,
                )
            )
            while (recent.size > RECENT_LIMIT) recent.removeFirst()
            writeLine(text)
        }
        platformLogHandler?.let { handler -> runCatching { handler(level, message) } }
    }

    /** The last lines logged, oldest first; each has time, level, section and text. */
    fun recentLogEntries(): List<Map<String, Any?>> = synchronized(lock) { recent.toList() }

    /**
     * True at most once per interval for a key, so a repeating warning is logged at a bounded
     * rate.
     */
    fun shouldLogWarningForKey(key: String, intervalSeconds: Double): Boolean {
        val now = System.nanoTime()
        val interval = (intervalSeconds * 1_000_000_000.0).toLong()
        var allowed = false
        if (warningTimes.size > WARNING_KEY_LIMIT) warningTimes.clear()
        warningTimes.compute(key) { _, last ->
            if (last == null || now - last >= interval) {
                allowed = true
                now
            } else {
                last
            }
        }
        return allowed
    }

    /** One line of at most maxLength characters: control characters become blanks. */
    fun boundedString(value: String?, maxLength: Int): String {
        if (value == null) return ""
        val cut = value.length > maxLength
        val end = if (cut) maxOf(maxLength - 1, 0) else value.length
        val builder = StringBuilder(end + 1)
        for (index in 0 until end) {
            val ch = value[index]
            builder.append(if (Character.isISOControl(ch)) ' ' else ch)
        }
        if (cut) builder.append('…')
        return builder.toString()
    }

    /** Credentials and (while hidden) server information taken out, then bounded. */
    fun redactedString(value: String?, maxLength: Int): String =
        boundedString(KLServerInfoRedactor.redactedServerInfoInText(credentialSafeText(value)), maxLength)

    fun configSummary(text: String?, maxLength: Int): String = redactedString(text, maxLength)

    fun errorSummary(error: Throwable?, maxLength: Int): String {
        if (error == null) return ""
        val name = error.javaClass.simpleName.ifEmpty { error.javaClass.name }
        val message = error.message?.takeIf { it.isNotBlank() }
        return redactedString(if (message == null) name else "$name: $message", maxLength)
    }

    /** A URL with its user info, credential query values and token-like path parts redacted. */
    fun urlSummary(url: String?, maxLength: Int): String =
        redactedString(redactedURLPathTokensInText(redactedURLCredentialsInText(url ?: "")), maxLength)

    fun credentialSafeText(text: String?): String = redactedText(text ?: "")

    /** What a record keeps of a configuration text (a rule, a rule-set source): credentials cut. */
    fun recordedConfigurationText(value: String?): String? = value?.let { redactedText(it) }

    /**
     * Redacts the credentials a text can carry: URL user info and credential query values,
     * `key=value` / `Header: value` pairs whose key names a credential, and authorization
     * scheme values. Returns the same string when nothing changed.
     */
    fun redactedText(text: String): String {
        if (text.isEmpty()) return text
        var result = redactedURLCredentialsInText(text)
        result = redactedCredentialPairs(result)
        result = AUTH_SCHEME_VALUE.replace(result) { "${it.groupValues[1]} $PLACEHOLDER" }
        return if (result == text) text else result
    }

    fun redactedURLCredentialsInText(text: String): String {
        if (text.isEmpty()) return text
        var result = text
        if (result.contains("://") && result.contains('@')) {
            result = URL_USERINFO.replace(result) { "${it.groupValues[1]}$PLACEHOLDER@" }
        }
        if (result.contains('=')) {
            result = QUERY_ITEM.replace(result) { match ->
                val value = match.groupValues[3]
                if (value.isEmpty() || value == PLACEHOLDER || !optionKeyNamesCredential(match.groupValues[2])) {
                    match.value
                } else {
                    "${match.groupValues[1]}${match.groupValues[2]}=$PLACEHOLDER"
                }
            }
        }
        return if (result == text) text else result
    }

    /**
     * Redacts the path segments of URLs in a text that read as tokens (subscription keys, UUIDs):
     * 16 or more characters of letters, digits, `-`, `_`, `=`, `~` or `%`, with letters and at
     * least three digits.
     */
    fun redactedURLPathTokensInText(text: String): String {
        if (!text.contains("://")) return text
        val result = URL_IN_TEXT.replace(text) { match ->
            val url = match.value
            val pathStart = url.indexOf('/', url.indexOf("://") + 3)
            if (pathStart < 0) return@replace url
            val pathEnd = url.indexOfAny(charArrayOf('?', '#'), pathStart).let { if (it < 0) url.length else it }
            val path = url.substring(pathStart, pathEnd).split('/').joinToString("/") { segment ->
                if (segmentIsToken(segment)) PLACEHOLDER else segment
            }
            url.substring(0, pathStart) + path + url.substring(pathEnd)
        }
        return if (result == text) text else result
    }

    /** Replaces every occurrence of the given values (longest first, empty ones skipped). */
    fun textRedactingValues(text: String, values: List<String>): String {
        var result = text
        for (value in values.filter { it.isNotEmpty() }.distinct().sortedByDescending { it.length }) {
            result = result.replace(value, PLACEHOLDER)
        }
        return result
    }

    /** Whether an option key (`password`, `private-key`, `auth-token`, ...) names a credential. */
    fun optionKeyNamesCredential(key: String): Boolean {
        val normalized = key.trim().lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
        if (normalized.isEmpty()) return false
        if (normalized == "auth" || CREDENTIAL_WORDS.any { it in normalized }) return true
        return normalized.endsWith("key") && !normalized.contains("public") && !normalized.startsWith("pub")
    }

    fun headerNameIsSensitive(name: String): Boolean {
        val lowered = name.trim().lowercase(Locale.ROOT)
        return lowered in SENSITIVE_HEADERS || optionKeyNamesCredential(lowered)
    }

    private fun redactedCredentialPairs(text: String): String {
        if (text.indexOf('=') < 0 && text.indexOf(':') < 0) return text
        val builder = StringBuilder(text.length)
        var cursor = 0
        for (match in KEY_AND_SEPARATOR.findAll(text)) {
            if (match.range.first < cursor) continue
            val key = match.groupValues[1]
            if (!optionKeyNamesCredential(key) && key.lowercase(Locale.ROOT) !in SENSITIVE_HEADERS) continue
            val valueStart = match.range.last + 1
            val valueEnd = credentialValueEnd(text, valueStart, match.groupValues[2].trim() == ":")
            if (valueEnd <= valueStart || text.startsWith(PLACEHOLDER, valueStart)) continue
            builder.append(text, cursor, valueStart).append(PLACEHOLDER)
            cursor = valueEnd
        }
        if (cursor == 0) return text
        return builder.append(text, cursor, text.length).toString()
    }

    /** A quoted value ends at its quote; a header value (after ':') runs to the end of the line. */
    private fun credentialValueEnd(text: String, start: Int, header: Boolean): Int {
        if (start >= text.length) return start
        val quote = text[start]
        if (quote == '"' || quote == '\'') {
            val close = text.indexOf(quote, start + 1)
            return if (close < 0) text.length else close + 1
        }
        var end = start
        while (end < text.length) {
            val ch = text[end]
            if (ch == '\n' || ch == '\r' || ch == ',' || ch == ';' || ch == '&' || ch == '|' || ch == '"' || ch == '\'') break
            if (!header && (ch == ' ' || ch == '\t' || ch == ')')) break
            end++
        }
        return end
    }

    private fun segmentIsToken(segment: String): Boolean {
        if (segment.length < 16 || segment == PLACEHOLDER) return false
        var digits = 0
        var letters = 0
        for (ch in segment) {
            when {
                ch in '0'..'9' -> digits++
                ch in 'a'..'z' || ch in 'A'..'Z' -> letters++
                ch != '-' && ch != '_' && ch != '=' && ch != '~' && ch != '%' -> return false
            }
        }
        return digits >= 3 && letters > 0
    }

    private fun callerName(): String {
        for (element in Throwable().stackTrace) {
            val className = element.className
            if (className.startsWith("com.CalreZa.KLNEKit.Manager.KLLogManager")) continue
            return className.substringAfterLast('.').substringBefore('$')
        }
        return "KLNEKit"
    }

    /** Appends one line to the run's log file; a file that cannot be opened is retried on the next path. */
    private fun writeLine(text: String) {
        val path = logPath ?: return
        if (path != writerPath) {
            runCatching { writer?.close() }
            writer = null
            writerPath = path
            writer = runCatching {
                File(path).parentFile?.mkdirs()
                OutputStreamWriter(FileOutputStream(path, true), Charsets.UTF_8)
            }.getOrNull()
        }
        val out = writer ?: return
        try {
            out.write(text)
            out.write("\n")
            out.flush()
        } catch (e: Exception) {
            runCatching { out.close() }
            writer = null
        }
    }
}
