package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.JavaScript.KLSJSEventManagerKt
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection

/**
 * Only constructor properties take part in equals, hashCode and copy. A copy starts with
 * hasExplicitRequiresBody false and no inference.
 */
data class KLSJSScript(
    val name: String,
    var type: KLSJSScriptType = KLSJSScriptType.HTTPRequest,
    var scriptPath: String = "",
    var pattern: String? = null,
    var requiresBody: Boolean = false,
    var maxSize: Int = 131072,
    var timeout: Double = 5.0,
    var argument: String? = null,
    var fullHeaderMode: Boolean = false,
    var debugMode: Boolean = false,
    var cronExpression: String? = null,
    var wakeSystem: Boolean = false,
    var enabled: Boolean = true,
    var scriptUpdateInterval: Double = 0.0,
    var eventName: String? = null,
    val lineNum: Int = 0,
    val oriString: String = "",
    var carriedParams: List<String> = emptyList(),
) {

    /**
     * Whether the profile set requires-body explicitly; an explicit setting disables source inference.
     *
     * @return true for explicit settings; false for inferred ones.
     */
    var hasExplicitRequiresBody = false
        private set

    /**
     * This one lock guards both the inference state and the compiled pattern cache.
     */
    private val inferenceLock = Any()

    private var bodyRequirementInferenceValid = false
    private var bodyRequirementInferenceLoading = false
    /**
     * Generations start at 1 and only go up. A finish or store carrying an older generation is
     * ignored, so an inspection of a replaced path can never overwrite the current answer.
     */
    private var bodyRequirementInferenceGeneration = 1L
    private var inferenceKey: Pair<KLSJSScriptType, String>? = null

    // Resets the inference state when the type or script path changed since the last check.
    private fun refreshInferenceKeyLocked() {
        // inferenceKey starts null, so the first call on any instance always resets and moves the
        // generation from 1 to 2.
        val current = type to scriptPath
        if (inferenceKey == current) {
            return
        }
        inferenceKey = current
        inferredRequiresBody = false
        bodyRequirementInferenceValid = false
        bodyRequirementInferenceLoading = false
        bodyRequirementInferenceGeneration += 1
    }

    /**
     * Starts one source inspection for an inferred script body requirement.
     *
     * @return inspection generation, or null when no inspection is needed.
     */
    internal fun beginBodyRequirementInference(): Long? =
        synchronized(inferenceLock) {
            refreshInferenceKeyLocked()
            // At most one inspection runs per type and path. Null tells the caller not to start
            // another.
            if (hasExplicitRequiresBody || bodyRequirementInferenceValid ||
                bodyRequirementInferenceLoading
            ) {
                return@synchronized null
            }
            bodyRequirementInferenceLoading = true
            bodyRequirementInferenceGeneration
        }

    /**
     * Finishes one source inspection without storing a stale generation result.
     *
     * @param generation matching begin generation.
     */
    internal fun finishBodyRequirementInference(generation: Long) {
        synchronized(inferenceLock) {
            refreshInferenceKeyLocked()
            // Only the matching generation may clear the loading flag. A late finish from an older
            // inspection must not unblock a newer one still in flight.
            if (!hasExplicitRequiresBody && generation == bodyRequirementInferenceGeneration) {
                bodyRequirementInferenceLoading = false
            }
        }
    }

    /**
     * Result of the last completed source inference.
     */
    private var inferredRequiresBody = false

    internal fun cachedBodyRequirementInference(): Boolean? =
        synchronized(inferenceLock) {
            refreshInferenceKeyLocked()
            if (hasExplicitRequiresBody) {
                return@synchronized requiresBody
            }
            if (bodyRequirementInferenceValid) {
                return@synchronized inferredRequiresBody
            }
            null
        }

    /**
     * Keeps one completed inference only for its generation and script path.
     * @param inferredRequiresBody inspected JavaScript reads a body.
     * @param generation matching begin generation.
     * @return whether the generation was still current.
     */
    internal fun storeBodyRequirementInference(
        inferredRequiresBody: Boolean,
        generation: Long,
    ): Boolean =
        synchronized(inferenceLock) {
            refreshInferenceKeyLocked()
            if (hasExplicitRequiresBody || generation != bodyRequirementInferenceGeneration) {
                return@synchronized false
            }
            bodyRequirementInferenceLoading = false
            this.inferredRequiresBody = inferredRequiresBody
            bodyRequirementInferenceValid = true
            true
        }

    /**
     * Makes an inspection already in flight unable to repopulate an old inference.
     */
    internal fun invalidateBodyRequirementInference() {
        synchronized(inferenceLock) {
            if (hasExplicitRequiresBody) {
                return
            }
            inferredRequiresBody = false
            bodyRequirementInferenceValid = false
            bodyRequirementInferenceLoading = false
            bodyRequirementInferenceGeneration += 1
            // The key is recorded here so the next refresh sees no change and does not bump the
            // generation a second time.
            inferenceKey = type to scriptPath
        }
    }

    /**
     * For HTTP scripts the source decides whether a body is needed; other types use the profile value.
     *
     * @return profile value, or null when source must decide.
     */
    internal fun sourceRequiresBody(): Boolean? =
        when (type) {
            KLSJSScriptType.HTTPRequest, KLSJSScriptType.HTTPResponse -> null
            else -> requiresBody
        }

    /**
     * The compiled pattern is cached until the pattern string changes.
     */
    private var cachedPatternSource: String? = null
    private var cachedPattern: Regex? = null

    fun compiledPattern(): Regex? {
        val source = pattern ?: return null
        synchronized(inferenceLock) {
            if (cachedPatternSource != source) {
                cachedPatternSource = source
                // A pattern that fails to compile is cached as null and not retried until the
                // pattern string changes. Null therefore means either no pattern or an invalid
                // one.
                cachedPattern = try { Regex(source, RegexOption.IGNORE_CASE) } catch (_: Throwable) { null }
            }
            return cachedPattern
        }
    }

    /**
     * Absent or empty event names keep the script event-type wildcard.
     *
     * @param event firing event name.
     * @return whether this script should handle `event`.
     */
    fun handlesEventNamed(event: String): Boolean {
        val listenedName = eventName
        if (listenedName.isNullOrEmpty()) {
            return true
        }
        return listenedName.equals(event, ignoreCase = true)
    }

    fun toConfigurationString(secret: Boolean): String {
        val parts = mutableListOf<String>()
        parts.add("$name = type=${type.typeString()}, script-path=${quotedParameterValue(scriptPath)}")
        pattern?.let { parts.add("pattern=${quotedParameterValue(it)}") }
        if (requiresBody) parts.add("requires-body=true")
        // Defaults are omitted from the output. They must stay equal to the constructor and parse
        // fallbacks.
        if (maxSize != 131072) parts.add("max-size=$maxSize")
        // The timeout is written truncated to whole seconds, so 2.5 comes back as 2 after a round
        // trip.
        if (timeout != 5.0) parts.add("timeout=${timeout.toLong()}")
        argument?.let { stringValue ->
            val arg = if (secret) {
                // An empty argument is still shown as empty so the output records that it was set.
                if (stringValue.isNotEmpty()) "<redacted>" else quotedParameterValue(stringValue)
            } else {
                quotedParameterValue(stringValue)
            }
            parts.add("argument=$arg")
        }
        if (fullHeaderMode) parts.add("full-header-mode=true")
        if (debugMode) parts.add("debug=true")
        cronExpression?.let { parts.add("cron-expression=${quotedParameterValue(it)}") }
        if (wakeSystem) parts.add("wake-system=true")
        if (!enabled) parts.add("enable=false")
        // Zero or negative intervals are omitted. Positive ones are truncated, so 1.9 is written
        // as 1.
        if (scriptUpdateInterval > 0) parts.add("script-update-interval=${scriptUpdateInterval.toLong()}")
        val listenedEvent = eventName
        if (!listenedEvent.isNullOrEmpty()) parts.add("event-name=${quotedParameterValue(listenedEvent)}")
        // Carried entries were quoted when parsed, so they are appended as they are.
        carriedParams.forEach { parts.add(if (secret) redactedCarriedParam(it) else it) }
        return parts.joinToString(", ")
    }

    /**
     * This output includes the argument and carried values without redaction.
     */
    override fun toString(): String = toConfigurationString(secret = false)

    companion object {
        // \b stops "$request.bodyBytes" from matching. "$request.body", "$request[\"body\"]" and
        // "$request['body']" all match.
        private val requestBodyPattern =
            Regex("\\\$request\\.body\\b|\\\$request\\[\"body\"\\]|\\\$request\\['body'\\]")
        private val responseBodyPattern =
            Regex("\\\$response\\.body\\b|\\\$response\\[\"body\"\\]|\\\$response\\['body'\\]")

        /**
         * Quotes and escapes a value when it contains a comma or quote, or starts or ends with whitespace.
         *
         * @param value value string.
         * @return escaped or unmodified value.
         */
        fun quotedParameterValue(value: String): String {
            if (value.isEmpty()) {
                return value
            }
            // Quoting is needed for commas and quotes, which end or open a value. Leading or
            // trailing whitespace also needs it, because unquoted values are trimmed on parse.
            val mayNeedQuote =
                value.contains(',') ||
                    value.contains('"') ||
                    value.first().isWhitespace() ||
                    value.last().isWhitespace()
            return if (mayNeedQuote) {
                "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            } else {
                value
            }
        }

        /**
         * Replaces the value of a carried `key=value` option with `<redacted>` when its key names a credential.
         *
         * @param carried carried option.
         * @return redacted or unmodified option.
         */
        fun redactedCarriedParam(carried: String): String {
            val separator = carried.indexOf('=')
            if (separator >= 0) {
                val valueStart = separator + 1
                // "key=" with an empty value, or an entry with no '=', is returned unchanged. The
                // key is everything before the first '='.
                if (valueStart != carried.length &&
                    KLLogManager.optionKeyNamesCredential(carried.substring(0, separator))
                ) {
                    return carried.substring(0, valueStart) + "<redacted>"
                }
            }
            return carried
        }

        /**
         * Parses a boolean option: true, yes or a non-zero number.
         *
         * @param s value string.
         * @return parsed value.
         */
        private fun objcBoolValue(s: String): Boolean {
            // "yes", "true" and non-zero numbers such as "2" or "-1" give true. Anything else,
            // including "no" and "0", gives false.
            val t = s.trim().lowercase()
            return t == "true" || t == "yes" || (t.toDoubleOrNull()?.let { it != 0.0 } ?: false)
        }

        // Splits one script value into its top-level key/value parts, lower-casing the keys.
        // Returns null when the line has no parseable top-level key/value pair.
        private fun parseParams(s: String): Map<String, String>? {
            val params = mutableMapOf<String, String>()
            var i = 0
            val n = s.length

            while (i < n) {
                // skip whitespace and commas between parts
                while (i < n && (s[i] == ' ' || s[i] == '\t' || s[i] == ',' || s[i] == '\r' || s[i] == '\n')) i++
                if (i >= n) break

                // key: read until '=' or whitespace
                val keyStart = i
                while (i < n && s[i] != '=' && s[i] != ' ' && s[i] != '\t' && s[i] != ',' && s[i] != '\r' && s[i] != '\n') i++
                val key = s.substring(keyStart, i)
                if (key.isEmpty()) break

                // skip whitespace
                while (i < n && (s[i] == ' ' || s[i] == '\t')) i++
                if (i >= n || s[i] != '=') break // expected '=' after key
                i++ // consume '='

                val scanResult = scanValue(s, i)
                val value = scanResult.first
                i = scanResult.second
                // null means nothing follows the '='.
                if (value == null) break

                // A repeated key keeps its first position in the map but takes its last value.
                params[key.lowercase()] = value
            }

            // An empty map becomes null, so parse rejects a line with no usable pair.
            return if (params.isEmpty()) null else params
        }

        // Scan a value starting at [start], stopping at , or newline (if unquoted).
        // Quoted values preserve internal commas. An escaped quote or backslash becomes a
        // literal one; other escapes keep both characters.
        private fun scanValue(s: String, start: Int): Pair<String?, Int> {
            var i = start
            // Nothing after '=' yields null and ends parsing. "key=," instead yields an empty
            // string.
            if (i >= s.length) return null to i

            if (s[i] == '"') {
                i++
                val v = StringBuilder()
                // An unterminated quote takes the rest of the input as the value.
                while (i < s.length) {
                    if (s[i] == '\\' && i + 1 < s.length) {
                        val next = s[i + 1]
                        when (next) {
                            '"', '\\' -> {
                                v.append(next)
                                i += 2
                            }
                            else -> {
                                // Escapes other than \" and \\ keep the backslash, so a pattern
                                // such as "\d+" reaches Regex unchanged.
                                v.append(s[i])
                                v.append(next)
                                i += 2
                            }
                        }
                    } else if (s[i] == '"') {
                        i++
                        break
                    } else {
                        v.append(s[i])
                        i++
                    }
                }
                // Quoted values keep their whitespace. Unquoted values are trimmed.
                return v.toString() to i
            } else {
                val v = StringBuilder()
                while (i < s.length) {
                    val c = s[i]
                    if (c == '\n' || c == '\r' || c == ',') break
                    v.append(c)
                    i++
                }
                return v.toString().trim() to i
            }
        }

        fun parse(name: String, valueString: String, lineNum: Int = 0): KLSJSScript? {
            // A blank name or a blank value rejects the line before it is parsed.
            if (name.isBlank() || valueString.isBlank()) return null

            val params = parseParams(valueString) ?: return null

            val typeStr = params["type"]
            val type = typeStr?.let { KLSJSScriptType.fromString(it) } ?: KLSJSScriptType.HTTPRequest
            // The warning fires whenever typeStr does not round-trip through fromString and
            // typeString, ignoring case.
            if (typeStr != null && !type.typeString().equals(typeStr, ignoreCase = true)) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "Script ${KLLogManager.redactedString(name, 80)} has unknown type=${KLLogManager.redactedString(typeStr, 32)}; treating it as http-request" }, level)
                }
            }

            val scriptPath = params["script-path"] ?: ""
            if (scriptPath.isEmpty()) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "Script ${KLLogManager.redactedString(name, 80)} has no source path" }, level)
                }
                // A missing or empty script-path rejects the whole script, whatever else parsed.
                return null
            }

            val script = KLSJSScript(
                name = name,
                type = type,
                scriptPath = scriptPath,
                pattern = params["pattern"],
                lineNum = lineNum,
                oriString = valueString,
            )

            // An explicit requires-body disables inferring the requirement from the source.
            params["requires-body"]?.let {
                script.requiresBody = objcBoolValue(it)
                script.hasExplicitRequiresBody = true
            }
            // A max-size that fails to parse falls back to the default instead of rejecting the
            // line.
            params["max-size"]?.let { script.maxSize = it.toIntOrNull() ?: 131072 }
            params["timeout"]?.let {
                // A value that fails to parse falls back to 5. "45" becomes 30. Negative and
                // non-finite values are kept as given.
                val d = it.toDoubleOrNull() ?: 5.0
                // Finite values are capped at 30.
                script.timeout = if (d.isFinite() && d > 30.0) {
                    30.0
                } else {
                    d
                }
            }
            params["argument"]?.let { script.argument = it }
            params["full-header-mode"]?.let { script.fullHeaderMode = objcBoolValue(it) }
            params["debug"]?.let { script.debugMode = objcBoolValue(it) }
            (params["cron-expression"] ?: params["cronexp"] ?: params["cronexpr"])?.let { script.cronExpression = it }
            params["wake-system"]?.let { script.wakeSystem = objcBoolValue(it) }
            params["enable"]?.let { script.enabled = objcBoolValue(it) }
            params["script-update-interval"]?.let { script.scriptUpdateInterval = it.toDoubleOrNull() ?: 0.0 }

            // Binds the script to one named event; unset or empty matches every event.
            params["event-name"]
                ?.takeIf { it.isNotEmpty() }
                ?.let { eventName ->
                    script.eventName = eventName
                    // A name nothing fires never runs, so note it up front.
                    if (script.type == KLSJSScriptType.Event &&
                        eventName.lowercase() !in KLSJSEventManagerKt.getKLSJSFiredEventNames()
                    ) {
                        val level = KLLogLevel.Notify
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({ "Script ${KLLogManager.redactedString(name, 80)} listens for event '${KLLogManager.redactedString(eventName, 40)}', which KLNEKit does not fire; it will never run" }, level)
                        }
                    }
                }

            // Keys we already handled.
            val handled =
                setOf(
                    "type", "script-path", "pattern", "requires-body", "max-size", "timeout",
                    "argument", "full-header-mode", "debug", "cron-expression", "cronexp",
                    "cronexpr", "wake-system", "enable", "script-update-interval", "event-name",
                )
            val carried = mutableListOf<String>()
            for ((k, v) in params) {
                // This set must list every key read above. Otherwise the key is applied and also
                // carried, and it is written twice.
                if (k in handled) continue
                // Unrecognized keys are kept so they survive toConfigurationString.
                carried.add("$k=${quotedParameterValue(v)}")
                // engine and binary modes only produce a notice. They stay in carriedParams.
                when (k) {
                    "engine" -> {
                        val level = KLLogLevel.Notify
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({ "Script ${KLLogManager.redactedString(name, 80)} asks for engine=${KLLogManager.redactedString(v, 32)}; KLNEKit runs every script on its own JS engine" }, level)
                        }
                    }

                    "binary-mode", "binary-body-mode" -> {
                        if (objcBoolValue(v)) {
                            val level = KLLogLevel.Notify
                            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                                KLLogManager.logSection != KLLogSection.None.mask
                            ) {
                                KLLogManager.logFromCaller({ "Script ${KLLogManager.redactedString(name, 80)} asks for a binary body; KLNEKit always hands the raw bytes to \$request.bodyBytes" }, level)
                            }
                        }
                    }
                }
            }
            if (carried.isNotEmpty()) script.carriedParams = carried

            return script
        }

        // Whether the script source reads the request body.
        fun sourceRequiresRequestBody(source: String): Boolean =
            requestBodyPattern.containsMatchIn(source)

        // Whether the script source reads the response body.
        fun sourceRequiresResponseBody(source: String): Boolean =
            responseBodyPattern.containsMatchIn(source)
    }
}
