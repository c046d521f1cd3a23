/*
 * Reads module text from a URL, a file path or a string and fills private lists with rules,
 * rewrites, mocks, body rewrites, scripts, host pairs, MITM hostnames and `[General]` merge
 * entries. Parsing makes two passes: the first collects `#!arguments` defaults, and the second
 * splits the text into bracketed sections, substituting variables and sending each section to its
 * own parser. `apply` and the `reapply*` methods then push the parsed lists into global managers
 * such as `KLRuleManager`, `KLDNSManager`, `KLMITMManager` and `KLRunManager`. Hosts, MITM
 * hostnames, scripts and `[General]` values are tracked in `_applied*` collections as they are
 * pushed, so `unapply` removes only what this module added. A module must be parsed before it is
 * applied, and `unapply` is only meaningful after `apply`.
 */
package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLMock
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.DNS.KLFakeDNSManager
import com.CalreZa.KLNEKit.JavaScript.KLSJSScriptManager
import com.CalreZa.KLNEKit.Manager.KLBodyRewriteManager
import com.CalreZa.KLNEKit.Manager.KLHeaderRewriteManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLMITMManager
import com.CalreZa.KLNEKit.Manager.KLMockManager
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Manager.KLURLRewriteManager
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.io.File
import java.net.MalformedURLException
import java.net.URL

/**
 * A module — a bundle of routing rules, rewrites, mocks, host entries, MITM hostnames, JavaScript scripts and
 * mergeable `[General]` list settings that is applied on top of the running configuration and can be withdrawn again.
 *
 * A module can declare **variables** with `#!arguments`, whose defaults can be overridden by [moduleArguments];
 * `{{{name}}}` references in section lines are substituted at parse time.
 *
 * `[General]` values marked `%INSERT%` or `%APPEND%` are inserted before or appended after the running
 * configuration's corresponding values while the module is applied, and removed again by [unapply].
 */
class KLModule(val moduleArguments: Map<String, String>? = null) {
    /**
     * Reads the whole resource as UTF-8, using `File` for `file:` URLs and `URL.readBytes` for any
     * other protocol, then parses it with no module arguments. If reading fails, a warning is
     * logged and the module stays empty: `name` is "", every list is empty and `sourceText` stays
     * null.
     */
    constructor(fileURL: URL) : this(null as Map<String, String>?) {
        sourceURL = fileURL
        // `runCatching` turns any failure into null, including a missing file, a URI conversion
        // error or a network error, so the constructor never throws.
        val text = runCatching {
            if (fileURL.protocol == "file") File(fileURL.toURI()).readText(Charsets.UTF_8)
            else String(fileURL.readBytes(), Charsets.UTF_8)
        }.getOrNull()
        if (text != null) parseModuleString(text) else {
            val level = KLLogLevel.Warning
            // The message lambda is passed only when Warning falls within the file log level and
            // logging is not switched off entirely, so the URL summary is not built otherwise.
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    "KLModule: failed to read content from ${KLLogManager.urlSummary(fileURL.toString(), 160)}"
                }, level)
            }
        }
    }

    /**
     * Does the same read-and-parse as the URL-only constructor, but passes `moduleArguments` to
     * the primary constructor so that `{{{name}}}` references resolve against them ahead of the
     * `#!arguments` defaults.
     */
    constructor(fileURL: URL, moduleArguments: Map<String, String>?) : this(moduleArguments) {
        sourceURL = fileURL
        val text = runCatching {
            if (fileURL.protocol == "file") File(fileURL.toURI()).readText(Charsets.UTF_8)
            else String(fileURL.readBytes(), Charsets.UTF_8)
        }.getOrNull()
        if (text != null) parseModuleString(text) else {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    "KLModule: failed to read content from ${KLLogManager.urlSummary(fileURL.toString(), 160)}"
                }, level)
            }
        }
    }

    /**
     * Turns a filesystem path into a `file:` URL and delegates to the URL constructor. That
     * constructor has no arguments, so only `#!arguments` defaults are used.
     */
    @Throws(MalformedURLException::class)
    constructor(filePath: String) : this(File(filePath).toURI().toURL())

    /**
     * Holds the text after the first '=' of a `#!name` line, untrimmed. Stays "" when the module
     * has no such line.
     */
    var name: String = ""
    var desc: String? = null
    var requirement: String? = null
    var systemVersion: String? = null
    var systems: List<String>? = null
    /**
     * Guards `apply` and every `reapply*` method. `unapply` does not check it, so a module that
     * has been disabled can still be withdrawn.
     */
    var enabled: Boolean = true

    /**
     * Holds every script parsed from `[Script]`. `_appliedScripts` holds the ones handed to the
     * shared script manager, and only those are removed later.
     */
    private val _scripts = mutableListOf<KLSJSScript>()
    private val _appliedScripts = mutableListOf<KLSJSScript>()
    private val _rules = mutableListOf<KLRule>()
    private val _urlRewrites = mutableListOf<KLURLRewrite>()
    private val _headerRewrites = mutableListOf<KLHeaderRewrite>()
    private val _mocks = mutableListOf<KLMock>()
    private val _bodyRewrites = mutableListOf<KLBodyRewrite>()
    /**
     * Host entries are kept as raw key/value text here and are turned into `KLHost` objects only
     * in `reapplyHosts`.
     */
    private val _hostLines = mutableListOf<Pair<String, String>>()
    /**
     * Holds the `KLHost` objects last passed to `KLDNSManager.addHosts`. They are removed again by
     * `reapplyHosts` and `unapply`.
     */
    private val _appliedHosts = mutableListOf<KLHost>()
    /**
     * Holds every hostname expanded from `[MITM] hostname` lines. `_appliedMitmHosts` keeps only
     * those that were not already registered with `KLMITMManager`, so `unapply` leaves the
     * profile's own hostnames in place.
     */
    private val _mitmHosts = mutableListOf<String>()
    private val _appliedMitmHosts = mutableListOf<String>()

    /** `[General]` entries that can be merged into the running configuration (see [reapplyGeneral]). */
    private val _generalEntries = mutableListOf<GeneralEntry>()

    /** `[General]` keys with no KLNEKit equivalent, already logged as dropped (de-duplicated). */
    private val _unsupportedGeneralKeys = mutableListOf<String>()

    /** Values a module's `%INSERT%`/`%APPEND%` general entries added to the running configuration, to remove on unapply. */
    private val _appliedGeneral = LinkedHashMap<String, MutableList<String>>()

    // `#!arguments` variable defaults, used for `{{{name}}}` references that the module arguments do not set.
    private val argumentDefaults = mutableMapOf<String, String>()

    // Module arguments of the parse in progress, used for `{{{name}}}` references.
    private var parseArguments: Map<String, String>? = null

    /**
     * Set by the URL constructors. `clearState` resets it, so after the two-argument
     * `loadFromString` it is null.
     */
    var sourceURL: URL? = null

    /**
     * Holds the raw text most recently parsed. Stays null if the URL could not be read.
     */
    var sourceText: String? = null
        private set

    /**
     * This getter and the ones below expose the backing mutable lists under a read-only type, so
     * callers see any later parse or clear.
     */
    val scripts: List<KLSJSScript> get() = _scripts
    val rules: List<KLRule> get() = _rules
    val urlRewrites: List<KLURLRewrite> get() = _urlRewrites
    val headerRewrites: List<KLHeaderRewrite> get() = _headerRewrites
    val mocks: List<KLMock> get() = _mocks
    val bodyRewrites: List<KLBodyRewrite> get() = _bodyRewrites
    val hostLines: List<Pair<String, String>> get() = _hostLines
    /**
     * Built fresh on each read. If a host key appears twice in `hostLines`, the later value wins
     * in the map.
     */
    val hosts: Map<String, String> get() = _hostLines.toMap()
    val mitmHosts: List<String> get() = _mitmHosts
    /** `[General]` keys that could not be applied because they have no KLNEKit equivalent (logged at parse time). */
    val unsupportedGeneralKeys: List<String> get() = _unsupportedGeneralKeys

    /**
     * Parses on top of the current state without clearing it, using the constructor's
     * `moduleArguments`. Loading twice therefore accumulates entries in every list.
     */
    fun loadFromString(moduleString: String) {
        sourceText = moduleString
        parseModuleString(moduleString)
    }

    /**
     * Clears everything first, including the `_applied*` tracking, and then parses with the given
     * arguments. After this call, `unapply` only reaches what was applied after the load.
     */
    fun loadFromString(moduleString: String, moduleArguments: Map<String, String>?) {
        clearState()
        sourceText = moduleString
        parseModuleStringInternal(moduleString, moduleArguments)
    }

    /** Resets the parsed state so a subsequent call to [parseModuleStringInternal] performs a fresh parse. */
    private fun clearState() {
        _mitmHosts.clear()
        _appliedMitmHosts.clear()
        _scripts.clear()
        _appliedScripts.clear()
        _urlRewrites.clear()
        _headerRewrites.clear()
        _mocks.clear()
        _bodyRewrites.clear()
        _rules.clear()
        _hostLines.clear()
        _appliedHosts.clear()
        _generalEntries.clear()
        _unsupportedGeneralKeys.clear()
        _appliedGeneral.clear()
        // Defaults are cleared so that variables from earlier text cannot leak into the new parse.
        // `parseArguments` is not reset here because the parse overwrites it immediately.
        argumentDefaults.clear()
        name = ""; desc = null; systems = null
        requirement = null; systemVersion = null
        enabled = true
        sourceURL = null
    }

    // -------------------------------------------------------------- parsing

    private fun parseModuleString(text: String) {
        // Records the text and then parses it with the arguments given to the constructor.
        sourceText = text
        parseModuleStringInternal(text, moduleArguments)
    }

    private fun parseModuleStringInternal(text: String, moduleArguments: Map<String, String>?) {
        // Stored in a field so that `resolveModuleVariables`, which is called once per body line,
        // can reach it. It stays set after parsing.
        parseArguments = moduleArguments
        // `lines()` splits on `\n`, `\r\n` and `\r`, so the line-ending style of the module file
        // does not matter.
        val lines = text.lines()
        val currentLines = mutableListOf<String>()

        // First pass: collect the `#!arguments` defaults.
        val argRegex = Regex("^\\s*#!\\s*arguments\\s*=", RegexOption.IGNORE_CASE)
        // Every `#!arguments` line is read before any body line, so a `{{{name}}}` reference
        // resolves even when its default is declared further down. When several such lines set the
        // same key, the last one wins.
        for (line in lines) {
            val trimmed = line.trim()
            // The cheap '=' test skips most lines before the regex runs. The first '=' in a
            // matching line is always the one after `arguments`, so `eq + 1` starts the argument
            // body.
            val eq = trimmed.indexOf('=')
            if (eq < 0) continue
            if (argRegex.find(trimmed) == null) continue
            parseModuleArgumentsBody(trimmed.substring(eq + 1), argumentDefaults)
        }

        // Lines that come before the first section header have a null section name and are
        // dropped. Section names are matched case-insensitively, and both `host` and `dns` go to
        // the host parser. An unknown section is logged with its line count and otherwise ignored.
        fun processSection(sectionName: String?, lines: List<String>) {
            if (sectionName == null || lines.isEmpty()) return
            when (sectionName.lowercase()) {
                "rule" -> parseRuleSection(lines)
                "url rewrite" -> parseURLRewriteSection(lines)
                "header rewrite" -> parseHeaderRewriteSection(lines)
                "map local" -> parseMapLocalSection(lines)
                "body rewrite" -> parseBodyRewriteSection(lines)
                "script" -> parseScriptSection(lines)
                "host", "dns" -> parseHostSection(lines)
                "mitm" -> parseMITMSection(lines)
                "general" -> parseGeneralSection(lines)
                else -> {
                    val level = KLLogLevel.Notify
                    if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({
                            "Module ${KLLogManager.redactedString(name.ifEmpty { "?" }, 80)} section [${KLLogManager.redactedString(sectionName, 48)}] has no KLNEKit equivalent; its ${lines.size} line(s) were not applied"
                        }, level)
                    }
                }
            }
        }

        // Second pass: the sectioned body. Variables are substituted here so the parsed content is fully concrete.
        var sectionName: String? = null
        // The order of the branches matters: `#!` and `//!` metadata must be tested before the
        // general `#` and `//` comment rule, or metadata would be discarded. `#!arguments` lines
        // also reach `parseMetadata`, which matches none of its keys and ignores them.
        for (line in lines) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue
            when {
                trimmed.startsWith("#!") || trimmed.startsWith("//!") -> parseMetadata(trimmed)
                trimmed.startsWith("#") || trimmed.startsWith(";") || trimmed.startsWith("//") -> {}
                // A header closes the previous section before the next one begins. The name
                // between the brackets is not trimmed, so `[ Rule ]` yields " rule ", which
                // matches no section and is logged as unsupported.
                trimmed.startsWith("[") && trimmed.endsWith("]") -> {
                    processSection(sectionName, currentLines)
                    sectionName = trimmed.substring(1, trimmed.length - 1)
                    currentLines.clear()
                }
                else -> currentLines.add(resolveModuleVariables(line))
            }
        }
        // Flushes the last section, since no later header triggers `processSection` for it.
        processSection(sectionName, currentLines)
    }

    /** Replaces every `{{{name}}}` reference in [line] with the value of that module variable. */
    private fun resolveModuleVariables(line: String): String {
        // `offset` converts match ranges taken from the original line into positions in the
        // builder after earlier replacements. For `a{{{x}}}b{{{y}}}` with x="LONG", the first
        // match covers 1..7, and replacing it shifts the offset by 4-7 = -3. The second match at
        // 9..15 is then replaced at 6..12.
        var offset = 0
        // The `contains` check skips the regex for the many lines that have no variables.
        if (line.contains("{{{")) {
            // All matches are taken from the original line, so a substituted value that itself
            // contains `{{{...}}}` is not expanded again. A variable name cannot contain '}'.
            val matches = Regex("\\{\\{\\{([^}]*)\\}\\}\\}").findAll(line).toList()
            if (matches.isNotEmpty()) {
                val builder = StringBuilder(line)
                for (match in matches) {
                    val value = moduleVariableValueForName(match.groupValues[1])
                    builder.replace(match.range.first + offset, match.range.last + 1 + offset, value)
                    offset += value.length - match.value.length
                }
                return builder.toString()
            }
        }
        return line
    }

    /** The module argument for [name], else its `#!arguments` default, else an empty string. */
    private fun moduleVariableValueForName(name: String): String =
        parseArguments?.get(name) ?: argumentDefaults[name] ?: ""

    /** Parses the `key:value, key2:"value2"` body of a `#!arguments =` line into [out], honoring quoted values. */
    private fun parseModuleArgumentsBody(body: String, out: MutableMap<String, String>) {
        // Works in two stages. First the body is split on commas outside double quotes, keeping
        // the quote characters. Then each item is split at its first colon outside quotes. For `
        // mode:"a,b", n:3` this yields mode→`a,b` and n→`3`.
        val items = mutableListOf<String>()
        run {
            val current = StringBuilder()
            var inQuotes = false
            for (ch in body) {
                if (ch == '"') {
                    inQuotes = !inQuotes; current.append(ch)
                } else if (ch == ',' && !inQuotes) {
                    // Consecutive commas produce empty items, which are skipped. Items made only
                    // of spaces are kept here and dropped later because their trimmed key is
                    // empty.
                    if (current.isNotEmpty()) { items.add(current.toString()); current.setLength(0) }
                } else current.append(ch)
            }
            if (current.isNotEmpty()) items.add(current.toString())
        }
        for (arg in items) {
            var colonIndex = -1
            var inQuotes = false
            for ((i, ch) in arg.withIndex()) {
                if (ch == '"') inQuotes = !inQuotes
                else if (ch == ':' && !inQuotes && colonIndex < 0) colonIndex = i
            }
            // An item with no unquoted colon declares a variable whose default is the empty
            // string.
            if (colonIndex < 0) {
                val key = arg.trim()
                if (key.isNotEmpty()) out[key] = ""
                continue
            }
            // The key is trimmed but the value is not, so quotes are stripped only when the value
            // begins and ends with `"`. In `x: "y"` the value starts with a space, so it stays `
            // "y"` with the quotes kept. Later duplicates overwrite earlier ones.
            val key = arg.substring(0, colonIndex).trim()
            var value = arg.substring(colonIndex + 1)
            if (value.length >= 2 && value.first() == '"' && value.last() == '"') value = value.substring(1, value.length - 1)
            if (key.isNotEmpty()) out[key] = value
        }
    }

    /** Reads the `#!name`, `#!desc`, `#!system_version`, `#!requirement` and `#!system` metadata lines. */
    private fun parseMetadata(line: String) {
        // The line arrives trimmed. For name, desc, system_version and system, the value is
        // everything after the first '=' with no trimming, so `#!name = Foo` yields " Foo". These
        // four keys match only the `#!` form and are overwritten by later lines.
        when {
            line.startsWith("#!name") || line.startsWith("#! name") -> {
                val i = line.indexOf('='); if (i >= 0) name = line.substring(i + 1)
            }
            line.startsWith("#!desc") || line.startsWith("#! desc") -> {
                val i = line.indexOf('='); if (i >= 0) desc = line.substring(i + 1)
            }
            // This branch must come before the `#!system` branch, because `#!system` is a prefix
            // of `#!system_version` and would otherwise capture it.
            line.startsWith("#!system_version") || line.startsWith("#! system_version") -> {
                val i = line.indexOf('='); if (i >= 0) systemVersion = line.substring(i + 1)
            }
            // Matches case-insensitively and also accepts the `//!` form. The prefixes 13 and 14
            // are the lengths of `#!requirement` and `//!requirement`. A leading '=' is removed
            // after trimming, and the first non-empty requirement wins.
            line.lowercase().startsWith("#!requirement") || line.lowercase().startsWith("//!requirement") -> {
                val prefix = if (line.lowercase().startsWith("#!")) 13 else 14
                val content = line.substring(prefix)
                val key = content.trim().removePrefix("=").trim()
                if (requirement == null && key.isNotEmpty()) requirement = key
            }
            line.startsWith("#!system") || line.startsWith("#! system") -> {
                // Splits on commas and trims each item. Empty items are kept in the list.
                val i = line.indexOf('='); if (i >= 0) systems = line.substring(i + 1).split(",").map { it.trim() }
            }
        }
    }

    /**
     * Imports the mergeable `[General]` entries into the module merge model. Entries with other keys are dropped and
     * their key is logged once.
     */
    private fun parseGeneralSection(lines: List<String>) {
        for (line in lines) {
            val content = KLLine.Companion.contentStringOf(line).trim()
            val eq = content.indexOf('=')
            if (eq < 0) continue
            // Keys are lowercased so they match `MERGEABLE_GENERAL_KEYS` regardless of case.
            val key = content.substring(0, eq).trim().lowercase()
            var value = content.substring(eq + 1).trim()
            if (key.isEmpty()) continue

            var insert: Boolean? = null // true=%INSERT% (before existing), false=%APPEND% (after existing), null = no directive
            val lower = value.lowercase()
            // The directive is matched case-insensitively and cut off as its 8 characters. The
            // remaining value is not trimmed again, but every component is trimmed below.
            if (lower.startsWith("%insert%")) { insert = true; value = value.substring(8) }
            else if (lower.startsWith("%append%")) { insert = false; value = value.substring(8) }
            // Each unsupported key is logged only once per parse, because
            // `_unsupportedGeneralKeys` is cleared only by `clearState`.
            if (key !in MERGEABLE_GENERAL_KEYS) {
                if (key !in _unsupportedGeneralKeys) {
                    _unsupportedGeneralKeys.add(key)
                    val level = KLLogLevel.Notify
                    if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({
                            "Module [General] key '${KLLogManager.redactedString(key, 64)}' cannot be merged into the running configuration and was ignored"
                        }, level)
                    }
                }
                continue
            }
            if (insert == null) {
                // Without a directive the values are merged as %APPEND%; a wholesale override is not supported.
                insert = false
                val level = KLLogLevel.Notify
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({
                        "Module [General] '${KLLogManager.redactedString(key, 64)}' has no %APPEND%/%INSERT% directive; a wholesale override is not supported, merging as append"
                    }, level)
                }
            }
            // `dns-server` values are split by `KLUtils.trimmedCommaComponents`; every other key
            // uses a plain comma split.
            val components = if (key == "dns-server")
                KLUtils.trimmedCommaComponents(value)
            else value.split(",")
            val values = ArrayList<String>()
            for (component in components) {
                val item = component.trim()
                if (item.isNotEmpty() && item !in values) values.add(item)
            }
            // An entry with no values is dropped. The same key can still produce several entries,
            // one for each line.
            if (values.isNotEmpty()) _generalEntries.add(GeneralEntry(key, insert, values))
        }
    }

    /** A parsed `[General]` entry. */
    internal class GeneralEntry(val key: String, val insert: Boolean, val values: List<String>)

    /**
     * Merges the given values into [target] (inserted before existing values, or appended after), skipping values
     * already present. Returns the values newly added.
     */
    private fun mergeGeneralValues(target: MutableList<String>, values: List<String>, insert: Boolean): List<String> {
        /**
         * `insertAt` advances with each inserted value, so inserted values keep the module's order
         * at the front. For target [a,b] and values [x,a,y] with insert, the result is [x,y,a,b]
         * and [x,y] is returned. With append, the result is [a,b,x,y].
         */
        val added = mutableListOf<String>()
        var insertAt = 0
        for (v in values) {
            if (v in target) continue
            if (insert) { target.add(minOf(insertAt, target.size), v); insertAt++ } else target.add(v)
            added.add(v)
        }
        return added
    }

    /** Withdraws the module's previously applied `[General]` additions. Called from [unapply]. */
    private fun withdrawGeneral() {
        // Only values recorded as added are subtracted, so values that were in the running lists
        // before `apply` stay. `minus` removes every occurrence of a recorded value.
        if (_appliedGeneral.isEmpty()) return
        for ((key, added) in _appliedGeneral) {
            when (key) {
                "skip-proxy" -> {
                    // The `skip-proxy` record holds only the values added to `skipProxy`. The same
                    // set is subtracted from both tun-excluded lists because `reapplyGeneral` also
                    // merged the address values there.
                    val skip = KLRunManager.skipProxy
                    KLRunManager.skipProxy = skip.minus(added.toSet())
                    // Skip-proxy addresses were also merged into the tun-excluded routes.
                    val v4 = KLRunManager.tunExcludedRoutesV4
                    KLRunManager.tunExcludedRoutesV4 = v4.minus(added.toSet())
                    val v6 = KLRunManager.tunExcludedRoutesV6
                    KLRunManager.tunExcludedRoutesV6 = v6.minus(added.toSet())
                }
                "tun-excluded-routes" -> {
                    val v4 = KLRunManager.tunExcludedRoutesV4
                    KLRunManager.tunExcludedRoutesV4 = v4.minus(added.toSet())
                    val v6 = KLRunManager.tunExcludedRoutesV6
                    KLRunManager.tunExcludedRoutesV6 = v6.minus(added.toSet())
                }
                "tun-included-routes" -> {
                    val v4 = KLRunManager.tunIncludedRoutesV4
                    KLRunManager.tunIncludedRoutesV4 = v4.minus(added.toSet())
                    val v6 = KLRunManager.tunIncludedRoutesV6
                    KLRunManager.tunIncludedRoutesV6 = v6.minus(added.toSet())
                }
                "dns-server" -> if (added.isNotEmpty()) KLDNSManager.setDNSServers(
                        KLDNSManager.oriDNSServersSnapshot() - added.toSet())
                "always-real-ip" -> {
                    // Removes the recorded values from the fake-DNS list, pushes the result to
                    // `KLDNSManager`, and subtracts the same set from
                    // `KLRunManager.alwaysRealIPs`.
                    val realIPs = KLFakeDNSManager.alwaysRealIPs - added.toSet()
                    KLFakeDNSManager.alwaysRealIPs = realIPs
                    KLDNSManager.setAlwaysRealIPs(realIPs)
                    KLRunManager.alwaysRealIPs = KLRunManager.alwaysRealIPs - added.toSet()
                }
            }
        }
        // Clearing the record makes a second `unapply` a no-op for `[General]`.
        _appliedGeneral.clear()
    }

    /** Returns 4 or 6 for an IPv4 or IPv6 route (address with an optional `/prefix`), else 0. */
    private fun routeVersion(route: String): Int {
        val address = route.substringBefore("/")
        return when {
            KLUtils.isIPv4(address) -> 4
            KLUtils.isIPv6(address) -> 6
            else -> 0
        }
    }

    /**
     * A line whose `KLRule` constructor throws is skipped silently, and the parsed rules keep
     * section order. The rewrite and header parsers below follow the same pattern.
     */
    private fun parseRuleSection(lines: List<String>) {
        for (line in lines) {
            runCatching { KLRule(line) }.getOrNull()?.let { _rules.add(it) }
        }
    }

    private fun parseURLRewriteSection(lines: List<String>) {
        for (line in lines) {
            runCatching { KLURLRewrite(line) }.getOrNull()?.let { _urlRewrites.add(it) }
        }
    }

    /**
     * A mock is dropped both when construction throws and when it constructs but reports a
     * non-empty `error`.
     */
    private fun parseMapLocalSection(lines: List<String>) {
        for (line in lines) {
            val mock = runCatching { KLMock(line) }.getOrNull() ?: continue
            if (mock.error.isNullOrEmpty()) _mocks.add(mock)
        }
    }

    /**
     * A null result or an exception from `KLBodyRewrite.parse` drops the line.
     */
    private fun parseBodyRewriteSection(lines: List<String>) {
        for (line in lines) {
            runCatching { KLBodyRewrite.Companion.parse(line) }.getOrNull()?.let { _bodyRewrites.add(it) }
        }
    }

    private fun parseHeaderRewriteSection(lines: List<String>) {
        for (line in lines) {
            runCatching { KLHeaderRewrite(line) }.getOrNull()?.let { _headerRewrites.add(it) }
        }
    }

    /**
     * Only the exact, case-sensitive key `hostname` adds entries, and each such line appends to
     * the list. Keys other than `hostname` and `hostname-disabled` are ignored without a log.
     */
    private fun parseMITMSection(lines: List<String>) {
        for (line in lines) {
            val content = KLLine.Companion.contentStringOf(line).trim()
            val eq = content.indexOf('=')
            if (eq < 0) continue
            val key = content.substring(0, eq).trim()
            when (key) {
                "hostname" -> _mitmHosts.addAll(mitmHostsFromHostnameValue(content.substring(eq + 1)))
                // A module cannot disable MITM hostnames; that is left to the profile.
                "hostname-disabled" -> {
                    val level = KLLogLevel.Notify
                    if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({
                            "Module ${KLLogManager.redactedString(name.ifEmpty { "?" }, 80)} [MITM] hostname-disabled is not applied from a module; set it in the profile's [MITM] section"
                        }, level)
                    }
                }
            }
        }
    }

    /**
     * Scripts: `name = options`. A line without a name is kept whole as a script of its own.
     */
    private fun parseScriptSection(lines: List<String>) {
        // The script name is everything before the first '=', untrimmed. The test is `eq > 0`, so
        // a line beginning with '=' is treated as a nameless script. When `KLSJSScript.parse`
        // returns null, the line is dropped.
        for (line in lines) {
            val content = KLLine.Companion.contentStringOf(line).trim()
            if (content.isEmpty()) continue
            val eq = content.indexOf('=')
            if (eq > 0) {
                val scriptName = content.substring(0, eq)
                val scriptInfo = content.substring(eq + 1)
                KLSJSScript.parse(scriptName, scriptInfo)?.let { _scripts.add(it) }
            } else {
                // For a nameless line, the whole content serves as the name, the path and the
                // original string.
                _scripts.add(KLSJSScript(name = content, scriptPath = content, oriString = content))
            }
        }
    }

    /**
     * Uses the raw trimmed line and splits it at the first '='. Neither side is trimmed, but both
     * must be non-empty. `reapplyHosts` rejoins them as `k=v`, so the original spacing reaches
     * `KLHost` unchanged.
     */
    private fun parseHostSection(lines: List<String>) {
        for (line in lines) {
            val content = line.trim()
            val eq = content.indexOf('=')
            if (eq < 0) continue
            val k = content.substring(0, eq)
            val v = content.substring(eq + 1)
            if (k.isNotEmpty() && v.isNotEmpty()) _hostLines.add(k to v)
        }
    }

    // -------------------------------------------------------- enable / disable

    /**
     * Activates every component of an enabled module so it takes effect immediately (routing rules are inserted
     * ahead of the configuration's rules).
     */
    fun apply() {
        // A disabled module applies nothing. Each step below also checks `enabled`, so the steps
        // can be called on their own.
        if (!enabled) return
        reapplyMitmHosts()
        reapplyRules()
        reapplyURLRewrites()
        reapplyHeaderRewrites()
        reapplyMocks()
        reapplyBodyRewrites()
        reapplyScripts()
        reapplyHosts()
        reapplyGeneral()
    }

    /** Withdraws every component added by [apply]. */
    fun unapply() {
        // Parsed URL and header rewrites are removed by `lineNum`, while mocks, body rewrites and
        // rules are removed by `id`. Every parsed entry is removed whether or not it was applied.
        // Scripts, hosts, MITM hostnames and `[General]` values are removed only through their
        // tracking lists.
        for (rw in _urlRewrites) KLURLRewriteManager.removeURLRewriteByID(rw.lineNum)
        for (hr in _headerRewrites) KLHeaderRewriteManager.removeHeaderRewriteByID(hr.lineNum)
        for (mock in _mocks) KLMockManager.removeMockByID(mock.id)
        for (br in _bodyRewrites) KLBodyRewriteManager.removeBodyRewriteById(br.id)
        for (rule in _rules) KLRuleManager.removeRule(rule.id)
        for (sc in _appliedScripts) KLSJSScriptManager.shared.removeScript(sc)
        _appliedScripts.clear()
        // Only remove the host entries this module actually inserted.
        KLDNSManager.removeHosts(_appliedHosts)
        _appliedHosts.clear()
        for (host in _appliedMitmHosts) KLMITMManager.removeHost(host)
        _appliedMitmHosts.clear()
        // Withdraw the generic [General] additions this module inserted/appended on top of the running config.
        withdrawGeneral()
    }

    fun reapplyMitmHosts() {
        if (!enabled) return
        // Takes a snapshot before adding. `addHost` returns the hostname as stored, or null when
        // nothing was added. A hostname is recorded only when it was absent from the snapshot.
        val existing = KLMITMManager.currentHosts().toSet()
        _appliedMitmHosts.clear()
        for (host in _mitmHosts) {
            val inserted = KLMITMManager.addHost(host) ?: continue
            if (inserted !in existing) _appliedMitmHosts.add(inserted)
        }
    }

    fun reapplyRules() {
        if (!enabled) return
        // The whole list is passed in one call, and ordering relative to the configuration is
        // handled by `KLRuleManager`.
        KLRuleManager.insertRulesBeforeConfiguration(_rules)
    }

    fun reapplyURLRewrites() {
        if (!enabled) return
        // Every rewrite is added on each call. Unlike `reapplyHosts` and `reapplyScripts`, nothing
        // is removed first; the same holds for mocks and body rewrites below.
        for (rewrite in _urlRewrites) KLURLRewriteManager.addURLRewrite(rewrite)
    }

    fun reapplyHeaderRewrites() {
        if (!enabled) return
        for (rewrite in _headerRewrites) KLHeaderRewriteManager.addHeaderRewrite(rewrite)
    }

    fun reapplyMocks() {
        if (!enabled) return
        for (mock in _mocks) KLMockManager.addMock(mock)
    }

    fun reapplyBodyRewrites() {
        if (!enabled) return
        for (bodyRewrite in _bodyRewrites) KLBodyRewriteManager.addBodyRewrite(bodyRewrite)
    }

    fun reapplyHosts() {
        if (!enabled) return
        // Re-applying removes this module's previously inserted host entries first, so re-running it does
        // not duplicate them.
        KLDNSManager.removeHosts(_appliedHosts)
        _appliedHosts.clear()
        val entries = mutableListOf<KLHost>()
        // Each pair is rejoined as `k=v` and parsed as a `KLHost`. Pairs that fail to parse are
        // skipped, and `addHosts` is called only when at least one entry parsed.
        for ((k, v) in _hostLines) runCatching { KLHost("$k=$v") }.getOrNull()?.let { entries.add(it) }
        if (entries.isNotEmpty()) {
            KLDNSManager.addHosts(entries)
            _appliedHosts.addAll(entries)
        }
    }

    fun reapplyScripts() {
        if (!enabled) return
        // Removes the scripts added by the previous call before adding all parsed scripts again.
        // Each one is tracked after `addScript` regardless of that call's outcome.
        for (sc in _appliedScripts) KLSJSScriptManager.shared.removeScript(sc)
        _appliedScripts.clear()
        for (sc in _scripts) {
            KLSJSScriptManager.shared.addScript(sc)
            _appliedScripts.add(sc)
        }
    }

    /**
     * Merges this module's `[General]` entries into the managers on top of the running configuration, recording what was
     * added so [unapply] can withdraw it.
     */
    fun reapplyGeneral() {
        // Each merge works on a copy of the manager's list and writes the copy back, so every
        // key's list is replaced as a whole.
        if (!enabled || _generalEntries.isEmpty()) return
        for (entry in _generalEntries) {
            // The record for a key is shared by all entries with that key and survives repeated
            // calls. Only `withdrawGeneral` clears it.
            val added = _appliedGeneral.getOrPut(entry.key) { mutableListOf() }
            when (entry.key) {
                "skip-proxy" -> {
                    val merged = KLRunManager.skipProxy.toMutableList()
                    val addedValues = mergeGeneralValues(merged, entry.values, entry.insert)
                    added.addAll(addedValues)
                    KLRunManager.skipProxy = merged
                    // Addresses among the values are also merged into the matching tun-excluded list (v4/v6).
                    val v4List = KLRunManager.tunExcludedRoutesV4.toMutableList()
                    val v6List = KLRunManager.tunExcludedRoutesV6.toMutableList()
                    // Every value is examined, not only the newly added ones, so addresses already
                    // in `skipProxy` still reach the tun-excluded lists. Those tun additions are
                    // not recorded, and `withdrawGeneral` instead subtracts the `skip-proxy`
                    // record from both tun lists.
                    for (v in entry.values) {
                        when (routeVersion(v)) {
                            4 -> mergeGeneralValues(v4List, listOf(v), entry.insert)
                            6 -> mergeGeneralValues(v6List, listOf(v), entry.insert)
                        }
                    }
                    KLRunManager.tunExcludedRoutesV4 = v4List; KLRunManager.tunExcludedRoutesV6 = v6List
                }
                "tun-excluded-routes", "tun-included-routes" -> {
                    val isExcluded = entry.key == "tun-excluded-routes"
                    // A single branch serves both keys: `isExcluded` selects the excluded or the
                    // included v4/v6 pair to read here and to write back below.
                    val v4List = (if (isExcluded) KLRunManager.tunExcludedRoutesV4 else KLRunManager.tunIncludedRoutesV4).toMutableList()
                    val v6List = (if (isExcluded) KLRunManager.tunExcludedRoutesV6 else KLRunManager.tunIncludedRoutesV6).toMutableList()
                    for (v in entry.values) {
                        // Values that are neither IPv4 nor IPv6 are logged and skipped through the
                        // `?: continue` that follows.
                        val list = when (routeVersion(v)) {
                            4 -> v4List
                            6 -> v6List
                            else -> {
                                val level = KLLogLevel.Notify
                                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                                    KLLogManager.logFromCaller({
                                        "Module [General] ${entry.key} entry '${KLLogManager.redactedString(v, 64)}' is not an IP CIDR and was ignored"
                                    }, level)
                                }
                                null
                            }
                        } ?: continue
                        added.addAll(mergeGeneralValues(list, listOf(v), entry.insert))
                    }
                    if (isExcluded) KLRunManager.tunExcludedRoutesV4 = v4List else KLRunManager.tunIncludedRoutesV4 = v4List
                    if (isExcluded) KLRunManager.tunExcludedRoutesV6 = v6List else KLRunManager.tunIncludedRoutesV6 = v6List
                }
                "dns-server" -> {
                    // Merges into the `oriDNSServersSnapshot` list and calls `setDNSServers` only
                    // when at least one server is new.
                    val current = KLDNSManager.oriDNSServersSnapshot().toMutableList()
                    val addedValues = mergeGeneralValues(current, entry.values, entry.insert)
                    if (addedValues.isNotEmpty()) { added.addAll(addedValues); KLDNSManager.setDNSServers(current) }
                }
                "always-real-ip" -> {
                    // Updates two stores. The fake-DNS list is also pushed to `KLDNSManager` when
                    // it changes, and only its additions are recorded. The `KLRunManager` list is
                    // merged separately and written only if it gained values.
                    val tmp = KLFakeDNSManager.alwaysRealIPs.toMutableList()
                    val ins = mergeGeneralValues(tmp, entry.values, entry.insert)
                    added.addAll(ins)
                    if (ins.isNotEmpty()) {
                        KLFakeDNSManager.alwaysRealIPs = tmp; KLDNSManager.setAlwaysRealIPs(tmp)
                    }
                    val fallback = KLRunManager.alwaysRealIPs.toMutableList()
                    if (mergeGeneralValues(fallback, entry.values, entry.insert).isNotEmpty()) {
                        KLRunManager.alwaysRealIPs = fallback
                    }
                }
            }
            // Keeps each recorded value once, in first-seen order, so the record stays compact
            // across repeated calls.
            val distinct = added.distinct()
            added.clear()
            added.addAll(distinct)
        }
    }

    /** Re-applies everything except the MITM hosts and scripts. */
    fun reapplyRoutingState() {
        // Uses the same order as `apply` and is likewise skipped when the module is disabled.
        if (!enabled) return
        reapplyRules()
        reapplyURLRewrites()
        reapplyHeaderRewrites()
        reapplyMocks()
        reapplyBodyRewrites()
        reapplyHosts()
        reapplyGeneral()
    }

    /**
     * The mergeable keys are matched against the lowercased keys from `parseGeneralSection`. These
     * five keys are exactly the ones `reapplyGeneral` and `withdrawGeneral` handle. Hostname
     * expansion is delegated to `KLConfiguration`, so modules and profiles expand `[MITM]` values
     * the same way.
     */
    companion object {
        /** The `[General]` keys whose list values can be merged into the running configuration. */
        val MERGEABLE_GENERAL_KEYS: Set<String> = setOf(
                "skip-proxy", "tun-excluded-routes", "tun-included-routes", "dns-server", "always-real-ip")

        /** Expands a `[MITM]` hostname value the same way as a profile does. */
        internal fun mitmHostsFromHostnameValue(value: String): List<String> =
            KLConfiguration.mitmHostsFromHostnameValue(value)
    }
}
