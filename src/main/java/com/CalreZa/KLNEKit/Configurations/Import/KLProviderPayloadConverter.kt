/*
 * Converts provider payloads from other proxy tools into KLNEKit text. Mihomo rule-provider YAML
 * and sing-box source rule-set JSON become rule payload lines. Mihomo proxy-provider YAML and
 * native policy text become policy lines, each paired with its parsed KLPolicy, and provider
 * definitions become section text. The converters never throw for bad input: they collect warnings
 * and errors in lists and return them in a payload record, and each dropped entry is named by a
 * path such as "proxies[3]" or "rules[0]". The stream overloads open the source again for each
 * pass and hand lines to a sink instead of filling convertedLines.
 */
package com.CalreZa.KLNEKit.Configurations.Import

import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken

import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.kLPolicyJoinedFields
import com.CalreZa.KLNEKit.Configurations.kLPolicyNormalizedFlow
import com.CalreZa.KLNEKit.Configurations.kLPolicyQuotedName
import com.CalreZa.KLNEKit.Configurations.kLPolicyQuotedValue
import com.CalreZa.KLNEKit.Configurations.kLPolicyTakeUnwritableValueNote
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule

import java.io.Closeable
import java.io.Reader
import java.util.Base64
import java.util.LinkedHashMap

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

// Payload converters for proxy-provider and rule-providers.
object KLProviderPayloadConverter {

    /**
     * Caps the warnings list in both sing-box converters at 20 entries. Further warnings only
     * increase a counter, which is reported as one closing "N more warnings not shown" line, so at
     * most 21 warnings are returned.
     */
    private const val SING_BOX_WARNING_LIMIT = 20

    /**
     * Appended after the source path when proxyLineForMihomoProxy omits a node because
     * kLPolicyTakeUnwritableValueNote reported a value that could not be written.
     */
    const val UNWRITABLE_NODE_NOTE = "one of its values holds both kinds of quote, or needs quoting and ends in a backslash, and cannot be written into a policy line; the node was left out"

    /**
     * A lowercased unquoted payload item found in this set makes plainScalarIsVerbatimString
     * return false, so the whole file falls back to the YAML tree walk.
     */
    private val YAML_NON_STRING_WORDS = setOf("", "", "", "", "", "", "", "", "", "~", "", "", "", "")

    /**
     * Used only by payloadLooksLikeNativePolicyList. Regex.matches needs the whole trimmed line to
     * match, not just a part of it.
     */
    private val NATIVE_POLICY_LINE = Regex("")

    /**
     * errors is non-empty only when the whole input was rejected, and warnings describe single
     * entries that were dropped or altered. The stream overloads always return an empty
     * convertedLines because their lines go to the sink.
     */
    data class RuleProviderPayload(
        val convertedLines: List<String>,
        val warnings: List<String>,
        val errors: List<String>
    )

    /**
     * convertedLines and convertedObjects are appended in the same step, so index i of one list is
     * the policy parsed from index i of the other.
     */
    data class ProxyProviderPayload(
        val convertedLines: List<String>,
        val convertedObjects: List<KLPolicy>,
        val warnings: List<String>,
        val errors: List<String>
    )

    /**
     * Exactly one field is set: parts holds the policy options when the plugin mode maps to
     * WebSocket, and otherwise unusableMode holds the lowercased mode that could not be mapped.
     */
    class KLV2rayPluginTransportParts(
        val parts: List<String>?,
        val unusableMode: String?
    )

    // MARK: - Rule provider (mihomo)

    fun convertMihomoRuleProviderYAML(
        yaml: String,
        behavior: String,
        name: String?,
        limits: KLYAMLLimits = KLYAMLLimits.Import
    ): RuleProviderPayload {
        // Both lists are shared by the fast path and the tree walk and are returned as they are;
        // no step throws out of this method.
        val warnings = mutableListOf<String>()
        val errors = mutableListOf<String>()

        // Fast path: a flat `payload:` list is converted line by line. A file
        // whose shape the scanner does not understand falls through to the
        // YAML tree walk below.
        flatPayloadEntries(yaml)?.let { entries ->
            val converted = ArrayList<String>(entries.size)
            // Indices come from the raw entry positions, so a blank entry is skipped but still
            // uses its index, and later keys match the positions in the source list.
            for ((i, entry) in entries.withIndex()) {
                val line = entry.trim()
                if (line.isEmpty()) continue
                val key = "payload[$i]"
                // A null return means the entry was dropped, as a MATCH or FINAL rule in a
                // classical provider is; the warning has already been added.
                ruleProviderLineForLine(line, behavior, key, warnings)?.let { converted.add(it) }
            }
            // errors stays empty on this path, because walkFlatPayload succeeds only on a body it
            // fully understood.
            return RuleProviderPayload(converted, warnings, errors)
        }

        // klYamlLoader(limits) bounds the parse. Any exception becomes one error with its message
        // and an empty result.
        val root = try {
            klYamlLoader(limits).load<Any?>(yaml)
        } catch (e: Exception) {
            errors.add("rule-provider ${name ?: ""} YAML parse failed: ${e.message ?: "root is not a mapping"}")
            return RuleProviderPayload(emptyList(), warnings, errors)
        }
        // A root that loads as a list or a scalar is reported with the same wording as a parse
        // failure.
        if (root !is Map<*, *>) {
            errors.add("rule-provider ${name ?: ""} YAML parse failed: root is not a mapping")
            return RuleProviderPayload(emptyList(), warnings, errors)
        }

        val payload = root["payload"]
        // A missing payload key gives null, which fails this check as well. So does "payload:"
        // with nothing under it.
        if (payload !is List<*>) {
            errors.add("rule-provider ${name ?: ""} payload is missing or not an array")
            return RuleProviderPayload(emptyList(), warnings, errors)
        }

        val converted = mutableListOf<String>()
        for ((i, entry) in payload.withIndex()) {
            val key = "payload[$i]"
            // Numbers, mappings and nested lists are skipped with a warning and do not stop the
            // walk. The fast path would instead have handed such files to this walk.
            if (entry !is String) {
                warnings.add("$key: unsupported non-string rule entry")
                continue
            }
            val line = entry.trim()
            if (line.isEmpty()) continue
            ruleProviderLineForLine(line, behavior, key, warnings)?.let { converted.add(it) }
        }

        return RuleProviderPayload(converted, warnings, errors)
    }

    /**
     * Returns every entry of a flat payload list, or null when walkFlatPayload rejects the shape;
     * entries gathered before a late rejection are then discarded. For example "payload:\n  -
     * DOMAIN,a.com\n  - 'DOMAIN-SUFFIX,b.org'" gives ["DOMAIN,a.com", "DOMAIN-SUFFIX,b.org"].
     */
    internal fun flatPayloadEntries(yaml: String): List<String>? {
        val entries = ArrayList<String>()
        return if (walkFlatPayload(yaml.lineSequence()) { entries.add(it) }) entries else null
    }

    /**
     * Stream overload of [convertMihomoRuleProviderYAML]: the source is opened
     * again for each pass; a flat payload list streams accepted rules straight
     * to [sink], anything else takes the YAML tree walk.
     */
    fun convertMihomoRuleProviderYAML(
        open: () -> Closeable,
        behavior: String,
        name: String?,
        limits: KLYAMLLimits,
        sink: (String) -> Unit
    ): RuleProviderPayload {
        // These lists collect messages only; rule lines never build up here, because each one goes
        // to sink.
        val warnings = mutableListOf<String>()
        val errors = mutableListOf<String>()

        // The first pass only tests the shape, with a sink that does nothing, and use closes the
        // source afterwards. open() must return a Reader, or the cast throws out of this method.
        val isFlat = open().use { walkFlatPayload((it as Reader).buffered().lineSequence()) { } }
        // Entries reach sink only after the whole body has proved flat, so a file rejected near
        // its end never half-feeds the sink before the tree walk feeds it again.
        if (isFlat) {
            var index = 0
            open().use { reader ->
                walkFlatPayload((reader as Reader).buffered().lineSequence()) { raw ->
                    val entry = raw.trim()
                    if (entry.isNotEmpty()) {
                        ruleProviderLineForLine(entry, behavior, "payload[$index]", warnings)?.let(sink)
                    }
                    // index counts blank entries as well, so the payload[i] keys match those of
                    // the string overload.
                    index++
                }
            }
            // The lines have already gone to sink, so convertedLines is empty by design.
            return RuleProviderPayload(emptyList(), warnings, errors)
        }

        val root = try {
            // A third open, taken only when the body is not flat: the whole document is loaded as
            // a tree under the same limits as the string overload.
            open().use { klYamlLoader(limits).load<Any?>(it as Reader) }
        } catch (e: Exception) {
            errors.add("rule-provider ${name ?: ""} YAML parse failed: ${e.message ?: "root is not a mapping"}")
            return RuleProviderPayload(emptyList(), warnings, errors)
        }
        if (root !is Map<*, *>) {
            errors.add("rule-provider ${name ?: ""} YAML parse failed: root is not a mapping")
            return RuleProviderPayload(emptyList(), warnings, errors)
        }
        val payload = root["payload"]
        if (payload !is List<*>) {
            errors.add("rule-provider ${name ?: ""} payload is missing or not an array")
            return RuleProviderPayload(emptyList(), warnings, errors)
        }
        // The tree walk below checks the same things as the string overload and writes the same
        // warnings, but it hands each kept line to sink.
        for ((i, entry) in payload.withIndex()) {
            val key = "payload[$i]"
            if (entry !is String) {
                warnings.add("$key: unsupported non-string rule entry")
                continue
            }
            val line = entry.trim()
            if (line.isEmpty()) continue
            ruleProviderLineForLine(line, behavior, key, warnings)?.let(sink)
        }
        return RuleProviderPayload(emptyList(), warnings, errors)
    }

    /**
     * Streams a mihomo rule-set's flat `payload:` list to [sink] one entry at a
     * time. Returns `false` as soon as the body is not that exact shape, so the
     * caller can fall back to the YAML tree walk.
     */
    private fun walkFlatPayload(lines: Sequence<String>, sink: (String) -> Unit): Boolean {
        // inPayload flips once the "payload:" header is seen, and count tracks the items accepted
        // after it.
        var inPayload = false
        var count = 0
        for (raw in lines) {
            val line = raw.trim()
            // Blank lines and whole-line comments are ignored anywhere, including between items.
            // Lines are trimmed, so indentation is never checked.
            if (line.isEmpty() || line.startsWith("#")) continue
            if (!inPayload) {
                // A document-start marker is tolerated only before the payload header.
                if (line == "---") continue
                if (line == "payload:") {
                    inPayload = true
                    continue
                }
                // Any other top-level line rejects the shape: another key, a flow list such as
                // "payload: []", or text before the header.
                return false
            }
            // Inside the payload, every remaining line must be a "- " item. A second top-level key
            // or a nested mapping makes the method return false.
            if (!line.startsWith("- ")) return false
            // Drops the dash, then trim removes the spaces that followed it.
            val item = line.substring(1).trim()
            when {
                item.isEmpty() -> return false
                // A quoted item is accepted only when it ends with the same quote and its inner
                // text holds neither that quote nor a backslash, so no escape handling is needed.
                // For example 'DOMAIN,a.com' gives DOMAIN,a.com.
                item[0] == '"' || item[0] == '\'' -> {
                    val quote = item[0]
                    // A single quote character on its own has length 1 and is rejected here.
                    if (item.length < 2 || item[item.length - 1] != quote) return false
                    val inner = item.substring(1, item.length - 1)
                    if (inner.contains(quote) || inner.contains('\\')) return false
                    sink(inner)
                }
                // Unquoted scalars are taken only when they are plainly
                // strings; anything else falls back to the tree walk.
                plainScalarIsVerbatimString(item) -> sink(item)
                else -> return false
            }
            // Counts only items that were handed to sink; every rejected form has already
            // returned.
            count++
        }
        // A body with no header, or with a header but no items, returns false. Such an empty list
        // then reaches the tree walk, which reports the payload as missing.
        return inPayload && count > 0
    }

    /**
     * Returns true only for an unquoted item that is plainly text. It rejects reserved words,
     * items that start with an indicator character, nested sequence or mapping markers, trailing
     * comments, number-like prefixes, and items made only of digits and the characters checked in
     * the final loop.
     */
    private fun plainScalarIsVerbatimString(item: String): Boolean {
        val lower = item.lowercase()
        // Besides the reserved words and indicator characters, a bare dash, a nested "- " or "? ",
        // a trailing ':' or an inner ": " (mapping forms), and " #" or tab-# (the start of a
        // comment) all send the file to the tree walk.
        if (lower in YAML_NON_STRING_WORDS || "".contains(item[0]) || item == "-" ||
            item.startsWith("- ") || item.startsWith("? ") || item.endsWith(":") ||
            item.contains(": ") || item.contains(" #") || item.contains("\t#")
        ) {
            return false
        }
        // The sign is stripped first, so a signed form is caught by the same prefix checks as an
        // unsigned one.
        val unsigned = lower.removePrefix("+").removePrefix("-")
        if (unsigned.startsWith("") || unsigned.startsWith("") || unsigned.startsWith("")) return false
        // Returns true at the first character that is neither a digit nor in the listed set.
        // "DOMAIN,a.com" returns true at 'D', while "443" runs out of characters and returns
        // false.
        for (c in item) {
            if (!c.isDigit() && !"".contains(c)) return true
        }
        return false
    }

    /**
     * For the classical behavior, cuts a rule down to its type, its value and any no-resolve flag;
     * every other behavior gets the line back unchanged. For example
     * "DOMAIN,a.com,Proxy,no-resolve" gives "DOMAIN,a.com,no-resolve". The split on commas does
     * not treat quotes or parentheses specially.
     */
    private fun ruleProviderLineForLine(line: String, behavior: String, key: String, warnings: MutableList<String>): String? {
        val fields = line.split(",")
        if (fields.isEmpty()) return null
        val ruleType = fields[0].trim().uppercase()
        // The behavior is compared case-insensitively. Behaviors other than classical skip
        // straight to returning the whole line.
        if (behavior.lowercase() == "classical") {
            // A payload line carries no policy, so a catch-all rule has nothing to point at and is
            // dropped with a warning.
            if (ruleType == "MATCH" || ruleType == "FINAL") {
                warnings.add("$key: $ruleType cannot be stored in a provider payload without a policy")
                return null
            }
            // A classical rule keeps its type and value; of the rest only
            // no-resolve survives.
            if (fields.size > 2 && ruleType != "AND" && ruleType != "" && ruleType != "NOT" &&
                ruleType != "SUB-RULE" && !ruleType.endsWith("-REGEX")
            ) {
                // The logical types, SUB-RULE and the -REGEX types are never cut down, since their
                // values can hold commas of their own. The first two fields are kept as written,
                // without trimming.
                val kept = mutableListOf(fields[0], fields[1])
                for (i in 2 until fields.size) {
                    val extra = fields[i].trim()
                    // no-resolve is matched in any case and kept in its trimmed form. Any policy
                    // name and all other options are dropped.
                    if (extra.equals("no-resolve", ignoreCase = true)) kept.add(extra)
                }
                return kept.joinToString(",")
            }
        }
        // Reached by every non-classical line, by classical lines with two or fewer fields, and by
        // the excluded rule types.
        return line
    }

    // MARK: - sing-box rule-set source (headless rule)

    /**
     * Converts a sing-box *source* rule-set (`{"version":N,"rules":[headless...]}`)
     * into provider payload lines; matchers with no provider form are dropped
     * with a warning.
     */
    fun convertSingBoxRuleSetSourceJSON(json: String, sourceName: String?): RuleProviderPayload {
        // A parse failure yields null, which fails the object check and gives the same error as a
        // non-object root.
        val root = runCatching { JsonParser.parseString(json) }.getOrNull()
        if (root !is JsonObject) {
            return RuleProviderPayload(emptyList(), emptyList(),
                listOf("rule-set ${sourceName ?: ""} is not a sing-box source rule set: root is not a JSON object"))
        }
        val doc = root.asJsonObject
        val rulesNode = doc.get("rules")
        // A document holding "payload" is refused even when it also has a rules array, so a
        // payload-style document is not read as a source rule set.
        if (rulesNode !is JsonArray || doc.has("payload")) {
            return RuleProviderPayload(emptyList(), emptyList(),
                listOf("rule-set ${sourceName ?: ""} is not a sing-box source rule set: no rules list"))
        }
        val warnings = mutableListOf<String>()
        // Warnings are capped; the rest are only counted.
        var warningOverflow = 0
        // This local warn is shared by the version check and the per-rule callbacks, so the cap
        // covers warnings from every source.
        fun warn(message: String) {
            if (warnings.size < SING_BOX_WARNING_LIMIT) warnings.add(message) else warningOverflow++
        }
        (doc.get("version") as? JsonPrimitive)?.let { version ->
            if (version.isNumber && version.asInt > 5) {
                // Only a numeric version above 5 gives a warning, and conversion still goes on;
                // matchers this code cannot map are dropped one rule at a time later.
                warn("rule-set version ${version.asInt} is newer than KLNEKit knows (5); rules using matchers it does not know are dropped")
            }
        }
        val converted = mutableListOf<String>()
        // Each rule is converted on its own. A dropped rule returns null and adds no lines, but
        // the loop goes on.
        for ((index, element) in rulesNode.asList().withIndex()) {
            val label = "rules[$index]"
            if (element !is JsonObject) {
                warn("$label: rule is not an object and was dropped")
                continue
            }
            // Each warning from the rule is prefixed with its position, such as "rules[2]: ...".
            singBoxPayloadLinesForHeadlessRule(element.asJsonObject) { warn("$label: $it") }?.let(converted::addAll)
        }
        // The overflow note is added after the cap has been applied, so it is always the last
        // warning.
        if (warningOverflow > 0) warnings.add("$warningOverflow more warnings not shown")
        // errors is empty once the document has passed the shape checks; every per-rule problem is
        // only a warning.
        return RuleProviderPayload(converted, warnings, emptyList())
    }

    /**
     * Streaming twin of [convertSingBoxRuleSetSourceJSON]: a first pass reads
     * the document's top-level shape, a second pass converts the last `rules`
     * array one rule at a time and hands each line to [sink], so a huge rule
     * set never materializes as a tree.
     */
    fun convertSingBoxRuleSetSourceJSON(
        open: () -> Closeable,
        sourceName: String?,
        sink: (String) -> Unit
    ): RuleProviderPayload {
        // The first pass reads only the top-level shape. Any exception, such as malformed JSON or
        // the check on trailing content, is turned into a null shape.
        val shape = try {
            open().use { reader ->
                val jsonReader = JsonReader(reader as Reader)
                // Lenient mode makes JsonReader accept looser JSON, such as comments and unquoted
                // names, in both passes.
                jsonReader.isLenient = true
                singBoxSourceShape(jsonReader)
            }
        } catch (e: Exception) {
            null
        }
        if (shape == null) {
            return RuleProviderPayload(emptyList(), emptyList(),
                listOf("rule-set ${sourceName ?: ""} is not a sing-box source rule set: root is not a JSON object"))
        }
        // These are the same rules as in the string overload: rules must occur, its last
        // occurrence must be an array, and payload must be absent.
        if (shape.rulesOccurrences == 0 || !shape.rulesIsArray || shape.hasPayload) {
            return RuleProviderPayload(emptyList(), emptyList(),
                listOf("rule-set ${sourceName ?: ""} is not a sing-box source rule set: no rules list"))
        }

        val warnings = mutableListOf<String>()
        var warningOverflow = 0
        fun warn(message: String) {
            if (warnings.size < SING_BOX_WARNING_LIMIT) warnings.add(message) else warningOverflow++
        }
        (shape.version as? JsonPrimitive)?.let { version ->
            if (version.isNumber && version.asInt > 5) {
                warn("rule-set version ${version.asInt} is newer than KLNEKit knows (5); rules using matchers it does not know are dropped")
            }
        }
        // Second open: reach the LAST rules array exactly, one rule at a time.
        open().use { reader ->
            val r = JsonReader(reader as Reader)
            r.isLenient = true
            // The shape pass has already proved that the root is an object, so beginObject here is
            // expected to succeed.
            r.beginObject()
            var seen = 0
            while (r.hasNext()) {
                // Because && short-circuits, seen grows only on "rules" names. Only the final
                // occurrence is converted, and earlier rules values are skipped.
                if (r.nextName() == "rules" && ++seen == shape.rulesOccurrences) {
                    r.beginArray()
                    var index = 0
                    while (r.hasNext()) {
                        val label = "rules[$index]"
                        // Only one array element at a time is built into a tree, so memory grows
                        // with the largest single rule rather than with the whole rule set.
                        val element = JsonParser.parseReader(r)
                        if (element !is JsonObject) {
                            warn("$label: rule is not an object and was dropped")
                        } else {
                            singBoxPayloadLinesForHeadlessRule(element.asJsonObject) { warn("$label: $it") }?.forEach(sink)
                        }
                        index++
                    }
                    r.endArray()
                } else {
                    // Every other key, and every earlier rules value, is skipped without building
                    // a tree.
                    r.skipValue()
                }
            }
            r.endObject()
        }
        if (warningOverflow > 0) warnings.add("$warningOverflow more warnings not shown")
        // convertedLines is empty because each line went to sink as soon as its rule was
        // converted.
        return RuleProviderPayload(emptyList(), warnings, emptyList())
    }

    /**
     * Top-level shape of a source rule set: how often `rules` occurs and
     * whether its last occurrence is an array, whether `payload` occurs, and
     * the `version` value.
     */
    class SingBoxSourceShape(
        val rulesOccurrences: Int,
        val rulesIsArray: Boolean,
        val hasPayload: Boolean,
        val version: JsonElement?
    )

    /**
     * Returns null when the root is not an object. rulesIsArray is taken from the last rules
     * occurrence, because each occurrence overwrites it, and version keeps the last value it was
     * given. Only the small version value is built as a tree; everything else is skipped.
     */
    private fun singBoxSourceShape(r: JsonReader): SingBoxSourceShape? {
        if (r.peek() != JsonToken.BEGIN_OBJECT) return null // root object only
        r.beginObject()
        var rulesOccurrences = 0
        var rulesIsArray = false
        var hasPayload = false
        var version: JsonElement? = null
        while (r.hasNext()) {
            when (r.nextName()) {
                "rules" -> { rulesOccurrences += 1; rulesIsArray = r.peek() == JsonToken.BEGIN_ARRAY; r.skipValue() }
                "payload" -> { r.skipValue(); hasPayload = true }
                "version" -> version = JsonParser.parseReader(r)
                else -> r.skipValue()
            }
        }
        r.endObject()
        /**
         * Throws IllegalStateException when anything follows the root object. The caller's catch
         * turns that into the "not a sing-box source rule set" error.
         */
        check(r.peek() == JsonToken.END_DOCUMENT) { "content after the document" }
        return SingBoxSourceShape(rulesOccurrences, rulesIsArray, hasPayload, version)
    }

    /** One condition group of a sing-box rule: its alternative payload lines,
     *  and the first value in it that holds a parenthesis or comma. */
    data class SingBoxRuleCondition(
        val group: String,
        val alternatives: List<String>,
        val unsafeKey: String? = null,
        val unsafeValue: String? = null
    )

    /**
     * A payload line can only hold an OR of matchers within one group. So logical, inverted,
     * matcher-less and multi-group rules are dropped with a warning, and a surviving rule returns
     * its single group's alternatives. {"domain_suffix":["a.com"],"domain":["b.org"]} gives
     * ["DOMAIN-SUFFIX,a.com","DOMAIN,b.org"], since both are in the address group, while adding
     * "port":[443] creates a port group and the rule is dropped.
     */
    fun singBoxPayloadLinesForHeadlessRule(rule: JsonObject, warning: (String) -> Unit): List<String>? {
        if (jsonString(rule.get("type")).equals("logical", ignoreCase = true)) {
            warning("a logical rule cannot be a rule-set payload line and was dropped")
            return null
        }
        /**
         * jsonTruthy counts true, "true", "yes", "1" and non-zero numbers as set.
         */
        if (jsonTruthy(rule.get("invert"))) {
            warning("an inverted rule cannot be a rule-set payload line and was dropped")
            return null
        }
        /**
         * type and invert are passed as ignored keys, so they are not reported as unsupported
         * matchers. A null result has already warned.
         */
        val conditions = singBoxConditionsForRule(rule, setOf("type", "invert"), warning) ?: return null
        if (conditions.isEmpty()) {
            warning("rule has no matcher and was dropped")
            return null
        }
        if (conditions.size > 1) {
            warning(
                "a rule combining several matchers of different kinds (" +
                    conditions.joinToString(" + ") { it.group } + ") is an AND that a rule-set payload line cannot hold; the rule was dropped"
            )
            return null
        }
        return conditions.first().alternatives
    }

    /**
     * This overload never checks values through KLRule.
     */
    fun singBoxConditionsForRule(rule: JsonObject, ignoredKeys: Set<String>, warning: (String) -> Unit): List<SingBoxRuleCondition>? {
        return singBoxConditionsForRule(rule, ignoredKeys, false, warning)
    }

    /**
     * Converts one sing-box rule into condition groups — matchers sharing a
     * group are ORed, different groups are ANDed. [verifyValues] runs each
     * composed `KEY,value` through KLRule and drops only the value it
     * rejects.
     */
    fun singBoxConditionsForRule(
        rule: JsonObject,
        ignoredKeys: Set<String>,
        verifyValues: Boolean,
        warning: (String) -> Unit
    ): List<SingBoxRuleCondition>? {
        // groups keeps the order in which groups were first seen, and that order decides the order
        // of the result. alternatives holds the modeled lines of each group, and lostMatchers
        // holds what each group could not express.
        val groups = mutableListOf<String>()
        val alternatives = LinkedHashMap<String, MutableList<String>>()
        val lostMatchers = LinkedHashMap<String, MutableList<String>>()
        // Per group, the first value holding a parenthesis or comma.
        val unsafeValues = LinkedHashMap<String, Pair<String, String>>()
        // Calling it again for the same group does nothing, so a group is registered only once.
        fun noteGroup(name: String) {
            if (!alternatives.containsKey(name)) {
                groups.add(name)
                alternatives[name] = mutableListOf()
            }
        }
        // Registers the group even when it has no alternatives, so a group made up only of losses
        // later causes the whole rule to be dropped.
        fun noteLoss(group: String, why: String) {
            noteGroup(group)
            lostMatchers.getOrPut(group) { mutableListOf() }.add(why)
        }
        // Starting from the ignored keys means they are skipped both in the matcher loop and in
        // the leftover-key loop.
        val consumed = ignoredKeys.toMutableSet()
        // The table order decides the order of entries within a group. port and port_range share
        // the DEST-PORT type and the port group, so their values are ORed together.
        for ((jsonKey, provider, group) in singBoxSupportedMatchers) {
            val value: JsonElement? = rule.get(jsonKey)
            // An unset value is skipped without being consumed; the leftover loop later skips it
            // again because it is still unset.
            if (jsonKey in consumed || singBoxValueIsUnset(value)) continue
            consumed.add(jsonKey)
            // The private-range flags expand into the fixed range list instead of carrying a
            // value. A false flag was already filtered as unset, and a string such as "no"
            // consumes the key but adds nothing.
            if (jsonKey == "ip_is_private" || jsonKey == "source_ip_is_private") {
                if (jsonTruthy(value)) {
                    noteGroup(group)
                    val source = jsonKey == "source_ip_is_private"
                    for (range in singBoxPrivateRanges) {
                        // Destination ranges carry no-resolve, while the source form has no such
                        // option.
                        val entry = if (source) "SRC-IP,$range"
                            else "IP-CIDR,$range,no-resolve"
                        alternatives[group]!!.add(entry)
                    }
                }
                continue
            }
            // Port values pass through singBoxKernelPortValue, so both port and port_range syntax
            // reach the same rule type.
            val port = provider == "DEST-PORT" || provider == "SRC-PORT"
            // A scalar is treated as a one-element list. value cannot be null here, because the
            // unset check above already rejected null.
            val entries = if (value is JsonArray) value.toList() else listOf(value!!)
            for (element in entries) {
                // jsonString returns "" for nested arrays and objects, so the isEmpty check below
                // skips those elements.
                var text = jsonString(element)
                if (port) {
                    text = singBoxKernelPortValue(text)
                } else if (jsonKey == "domain_suffix" && text.startsWith(".")) {
                    // ".a.com" becomes "a.com"; a domain suffix is written without its leading
                    // dot.
                    text = text.substring(1)
                }
                if (text.isEmpty()) continue
                // Builds a whole rule with a DIRECT policy just to test the value. If the
                // constructor throws, only that value is dropped and recorded as a loss, and the
                // other values of the group stay.
                if (verifyValues && runCatching { KLRule("$provider,$text,DIRECT") }.isFailure) {
                    warning("$jsonKey value '$text' has no KLNEKit equivalent and was dropped")
                    noteLoss(group, "$jsonKey value '$text'")
                    continue
                }
                noteGroup(group)
                alternatives[group]!!.add("$provider,$text")
                // Only the first value holding a parenthesis or a comma is recorded for each
                // group; it is exposed as unsafeKey and unsafeValue on the condition.
                if (!unsafeValues.containsKey(group) && ('(' in text || ')' in text || ',' in text)) {
                    unsafeValues[group] = Pair(jsonKey, text)
                }
            }
        }
        // A clash_mode of "rule" (any case) is consumed with no effect. Any other value, or a
        // non-primitive one, becomes a loss in a group of its own that has no alternatives, so the
        // rule is dropped.
        val clashMode = rule.get("clash_mode")
        if (!singBoxValueIsUnset(clashMode)) {
            consumed.add("clash_mode")
            if (clashMode !is JsonPrimitive || jsonString(clashMode).lowercase() != "rule") {
                noteLoss("clash_mode", "matcher 'clash_mode'")
            }
        }
        // With network_strategy set, the network type keys are skipped below instead of being
        // reported as losses.
        val networkAware = !singBoxValueIsUnset(rule.get("network_strategy"))
        // Leftover keys are visited in sorted order, so the warnings come out in a stable order.
        for (key in rule.keySet().sorted()) {
            if (key in consumed) continue
            consumed.add(key)
            // With a network strategy set, network_type matchers are not counted as losses.
            val neutralNetworkType = (key == "network_type" || key == "fallback_network_type") && networkAware
            if (neutralNetworkType || singBoxValueIsUnset(rule.get(key))) continue
            // A mapped key such as geosite joins an existing group.
            // {"domain":["a.com"],"geosite":["cn"]} keeps DOMAIN,a.com with a "matches less"
            // warning, while {"geosite":["cn"]} alone has no alternative and the rule is dropped.
            // An unmapped key becomes a group of its own and always causes a drop.
            noteLoss(singBoxUnsupportedMatcherGroups[key] ?: key, "matcher '$key'")
        }
        // The return inside this lambda leaves the whole function, so the first group without
        // alternatives ends the conversion with null after one warning.
        val conditions = groups.map { group ->
            val lost = lostMatchers[group] ?: emptyList()
            val modeled = alternatives[group]!!
            if (modeled.isEmpty()) {
                warning(
                    lost.joinToString(", ") +
                        " has no KLNEKit equivalent and nothing else satisfies that condition; the rule was dropped"
                )
                return null
            }
            // Rejected values already got their own warning when they were dropped, so only the
            // losses of whole matchers are reported here.
            lost.filter { it.startsWith("matcher '") }.forEach {
                warning("$it has no KLNEKit equivalent and was dropped; the rule matches less than in sing-box")
            }
            // The alternatives are copied, so later changes to the working map cannot reach the
            // result.
            SingBoxRuleCondition(group, modeled.toList(), unsafeValues[group]?.first, unsafeValues[group]?.second)
        }
        return conditions
    }

    // sing-box matcher JSON key, its provider rule type, and its condition group.
    private val singBoxSupportedMatchers = listOf(
        Triple("domain_suffix", "DOMAIN-SUFFIX", "address"),
        Triple("domain", "DOMAIN", "address"),
        Triple("domain_keyword", "DOMAIN-KEYWORD", "address"),
        Triple("domain_regex", "DOMAIN-REGEX", "address"),
        Triple("ip_cidr", "IP-CIDR", "address"),
        Triple("", "", "address"),
        Triple("ip_is_private", "IP-CIDR", "address"),
        Triple("port", "DEST-PORT", "port"),
        Triple("port_range", "DEST-PORT", "port"),
        Triple("source_ip_cidr", "SRC-IP", "source-address"),
        Triple("source_ip_is_private", "SRC-IP", "source-address"),
        Triple("source_port", "SRC-PORT", "source-port"),
        Triple("source_port_range", "SRC-PORT", "source-port"),
        Triple("protocol", "PROTOCOL", "protocol"),
        Triple("network", "PROTOCOL", "network"),
        Triple("process_name", "PROCESS-NAME", "process_name"),
        Triple("process_path", "PROCESS-PATH", "process_path"),
    )

    // JSON matcher keys with no provider rule of their own, mapped to the
    // condition group they belong to.
    private val singBoxUnsupportedMatcherGroups = mapOf(
        "geosite" to "address",
        "" to "source-address",
    )

    /**
     * Each entry becomes one alternative when a private-range flag is set, as IP-CIDR with
     * no-resolve for the destination or as SRC-IP for the source.
     */
    private val singBoxPrivateRanges = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "::1/128",
        "",
    )

    // sing-box's inclusive port range "N:M" becomes "N-M"; an open bound
    // becomes ">=N" or "<=M".
    fun singBoxKernelPortValue(value: String): String {
        // Splits at the first colon only. "1000:2000" gives "1000-2000", "1000:" gives ">=1000",
        // ":2000" gives "<=2000", and "443" has no colon and is returned trimmed.
        val trimmed = value.trim()
        val colon = trimmed.indexOf(':')
        if (colon < 0) return trimmed
        val lowerBound = trimmed.substring(0, colon)
        val upperBound = trimmed.substring(colon + 1)
        if (lowerBound.isNotEmpty() && upperBound.isNotEmpty()) return "$lowerBound-$upperBound"
        if (lowerBound.isNotEmpty()) return ">=$lowerBound" // "N:" — no upper bound
        if (upperBound.isNotEmpty()) return "<=$upperBound" // ":N" — no lower bound
        // Reached only by a lone ":" with both bounds empty; it is returned unchanged.
        return trimmed
    }

    // Unset means absent, JSON null, an empty array or string, or false.
    private fun singBoxValueIsUnset(value: JsonElement?): Boolean {
        // Numbers, including 0, and objects are always treated as set.
        return when (value) {
            null, is JsonNull -> true
            is JsonArray -> value.isEmpty
            is JsonPrimitive -> when {
                value.isString -> value.asString.isEmpty()
                value.isBoolean -> !value.asBoolean
                else -> false
            }
            else -> false
        }
    }

    /**
     * Only a primitive yields text: its string form, such as "443" or "true", passed through
     * klImportSanitizedScalar. Arrays, objects, JSON null and a missing element all give "".
     */
    private fun jsonString(element: JsonElement?): String {
        if (element != null && element !is JsonNull && element is JsonPrimitive) {
            return klImportSanitizedScalar(element.asString)
        }
        return ""
    }

    /**
     * A non-primitive value is never truthy. Numbers go through asInt, so 0 is false, and strings
     * accept "true", "yes" and "1" only.
     */
    private fun jsonTruthy(value: JsonElement?): Boolean {
        if (value !is JsonPrimitive) return false
        return when {
            value.isBoolean -> value.asBoolean
            value.isNumber -> value.asInt != 0
            else -> {
                val text = value.asString
                text.equals("true", ignoreCase = true) || text.equals("yes", ignoreCase = true) || text == "1"
            }
        }
    }

    // MARK: - Native proxy provider

    private inline fun forEachNativePolicyLine(text: String, action: (String, Int) -> Unit) {
        // lineNumber counts every split piece, including skipped ones, so the "line N" warnings
        // point at the source position.
        var lineNumber = 0
        for (raw in text.split(*charArrayOf())) {
            lineNumber++
            val line = raw.trim()
            // Lines starting with "#", "//" or ";" are treated as whole-line comments.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//") || line.startsWith(";")) continue
            // Lines outside section headers are handed to action. A "[Proxy]" header, in any case
            // and with any spaces, lets the walk go on, and any other section header ends it, so
            // nothing after that header is read.
            if (!line.startsWith("[")) {
                action(line, lineNumber)
                continue
            }
            // Only a [Proxy] section header keeps the walk going.
            if (line.replace(" ", "").lowercase() != "[proxy]") break
        }
    }

    /**
     * Every walked line is tried as a KLPolicy. Accepted lines are kept exactly as written,
     * together with their object, and rejected lines give a warning with their line number. The
     * single error appears only when no line was accepted.
     */
    fun convertNativeProxyProviderText(text: String, name: String?): ProxyProviderPayload {
        val lines = ArrayList<String>()
        val policies = ArrayList<KLPolicy>()
        val warnings = ArrayList<String>()
        forEachNativePolicyLine(text) { line, lineNumber ->
            val policy = try {
                // Any exception from the constructor counts as a rejection.
                KLPolicy(line)
            } catch (e: Exception) {
                null
            }
            if (policy != null) {
                lines.add(line)
                policies.add(policy)
                // Each kept policy is also checked for options this kernel does not honour, named
                // by its line.
                noteOptionsNotHonoured(policy, "line $lineNumber", warnings)
            } else {
                warnings.add("line $lineNumber: not accepted as a policy line")
            }
        }
        val errors = if (policies.isEmpty()) {
            listOf("proxy-provider ${name ?: ""} payload has no policy line")
        } else {
            emptyList()
        }
        return ProxyProviderPayload(lines, policies, warnings, errors)
    }

    /**
     * A heuristic: at least one line matches NATIVE_POLICY_LINE, and matching lines are at least
     * as many as the others. Three matching and three other lines give true, two and three give
     * false, and text made only of comments gives false.
     */
    fun payloadLooksLikeNativePolicyList(text: String): Boolean {
        if (text.isEmpty()) return false
        var otherLines = 0
        var policyLines = 0
        forEachNativePolicyLine(text) { line, _ ->
            if (NATIVE_POLICY_LINE.matches(line)) policyLines++ else otherLines++
        }
        return policyLines > 0 && policyLines >= otherLines
    }

    // MARK: - Proxy provider (mihomo)

    // Proxy types KLNEKit does not convert, with the reason named in the warning.
    private val KNOWN_MISSING_PROXY_TYPES: Map<String, String> = mapOf(
        "snell" to "Snell is a proprietary protocol KLNEKit does not implement",
        "hysteria" to "Hysteria v1 is superseded by hysteria2, which KLNEKit implements",
        "mieru" to "Mieru is not implemented",
        "juicity" to "Juicity is not implemented",
        "shadowquic" to "ShadowQUIC is not implemented",
        "trusttunnel" to "TrustTunnel is not implemented",
        "openvpn" to "OpenVPN is not implemented",
        "sudoku" to "Sudoku is not implemented",
        "tailscale" to "configure Tailscale once in the [Tailscale] section and reference the built-in TAILSCALE policy",
        "masque" to "MASQUE is configured as a KLNEKit `masque` policy; the mihomo field layout differs and was not converted",
        "vmess-http" to "HTTP-obfuscated VMess is not implemented",
    )

    /**
     * Read from the WireGuard node's nested map and written, in this order, as key=quoted value.
     */
    internal val AMNEZIA_WG_KEYS: List<String> = listOf(
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    )

    /**
     * Looked up in the same nested map only to warn that the value was dropped.
     */
    internal val AMNEZIA_WG_UNSUPPORTED_KEYS: List<String> = listOf("", "", "", "")

    fun convertMihomoProxyProviderYAML(
        yaml: String,
        name: String?,
        limits: KLYAMLLimits = KLYAMLLimits.Import
    ): ProxyProviderPayload {
        // Only a root-level failure is an error; every single proxy problem is a warning.
        val warnings = mutableListOf<String>()
        val errors = mutableListOf<String>()
        // Same bounded loader as the rule converter. Any exception becomes a single error.
        val root = try {
            klYamlLoader(limits).load<Any?>(yaml)
        } catch (e: Exception) {
            errors.add("proxy-provider ${name ?: ""} YAML parse failed: ${e.message ?: "root is not a mapping"}")
            return ProxyProviderPayload(emptyList(), emptyList(), warnings, errors)
        }
        if (root !is Map<*, *>) {
            errors.add("proxy-provider ${name ?: ""} YAML parse failed: root is not a mapping")
            return ProxyProviderPayload(emptyList(), emptyList(), warnings, errors)
        }

        // proxies takes precedence, and payload is used only when proxies is absent or null.
        val proxies = (root["proxies"] ?: root["payload"])
        if (proxies !is List<*>) {
            errors.add("proxy-provider ${name ?: ""} proxies/payload is missing or not an array")
            return ProxyProviderPayload(emptyList(), emptyList(), warnings, errors)
        }

        val convertedLines = mutableListOf<String>()
        val convertedObjects = mutableListOf<KLPolicy>()
        // Sanitize every raw name before converting any proxy, so both the
        // proxy names and dialer-proxy references map to the same result.
        val sanitizedRawNames = LinkedHashMap<String, String>()
        // First pass: sanitizedPolicyName fills sanitizedRawNames with each raw name's final form,
        // which the second pass reads for both name and dialer-proxy. Entries that are not
        // mappings are skipped here and warned about in the second pass.
        for (entry in proxies) {
            if (entry is Map<*, *>) {
                KLConfigImporter.sanitizedPolicyName(stringValue(entry["name"]), sanitizedRawNames, warnings)
            }
        }
        // Second pass: each entry is converted, parsed again as a KLPolicy and checked for options
        // that are not honoured.
        for ((i, entry) in proxies.withIndex()) {
            val key = "proxies[$i]"
            if (entry !is Map<*, *>) {
                warnings.add("$key: unsupported non-mapping proxy entry")
                continue
            }
            @Suppress("UNCHECKED_CAST")
            var proxy = entry as Map<String, Any?>
            val rawName = stringValue(proxy["name"])
            // An empty name, or a dialer-proxy naming no proxy in this list, gets null and is left
            // as written.
            val finalName = if (rawName.isNotEmpty()) sanitizedRawNames[rawName] else null
            val rawDialerProxy = stringValue(proxy["dialer-proxy"])
            val finalDialerProxy = if (rawDialerProxy.isNotEmpty()) sanitizedRawNames[rawDialerProxy] else null
            // Only a non-empty final name that differs from the raw one is applied. The map is
            // copied first, so the parsed YAML stays unchanged.
            val renameProxy = finalName != null && finalName.isNotEmpty() && finalName != rawName
            val renameDialer = finalDialerProxy != null && finalDialerProxy.isNotEmpty() && finalDialerProxy != rawDialerProxy
            if (renameProxy || renameDialer) {
                val renamed = proxy.toMutableMap()
                if (renameProxy) renamed["name"] = finalName!!
                if (renameDialer) renamed["dialer-proxy"] = finalDialerProxy!!
                proxy = renamed
            }
            // null means the node was skipped, and its warning has already been added.
            val line = proxyLineForMihomoProxy(proxy, key, warnings) ?: continue
            val policy = try {
                // The finished line is parsed once more as a final check; a rejection drops the
                // node with a warning.
                KLPolicy(line)
            } catch (e: Exception) {
                warnings.add("$key: converted proxy line is not accepted by KLPolicy")
                continue
            }
            convertedLines.add(line)
            convertedObjects.add(policy)
            noteOptionsNotHonoured(policy, key, warnings)
        }

        return ProxyProviderPayload(convertedLines, convertedObjects, warnings, errors)
    }

    /**
     * Adds one warning naming all of the policy's unsupported option keys, or nothing when there
     * are none. A certificate pin among them gets an extra clause.
     */
    internal fun noteOptionsNotHonoured(policy: KLPolicy, sourcePath: String, warnings: MutableList<String>) {
        val unsupportedOptionKeys = policy.tranOptions.unsupportedOptionKeys
        if (unsupportedOptionKeys.isEmpty()) return
        val pinNote = if (unsupportedOptionKeys.contains("cert-fingerprint-sha256")) {
            "; its certificate pin is not checked on this protocol"
        } else {
            ""
        }
        warnings.add(
            "$sourcePath: ${policy.name} carries option(s) this kernel does not honour: " +
                unsupportedOptionKeys.joinToString(", ") + pinNote
        )
    }

    /**
     * A line that KLPolicy rejects produces no warning here.
     */
    internal fun noteOptionsNotHonoured(line: String, sourcePath: String, warnings: MutableList<String>) {
        val policy = try {
            KLPolicy(line)
        } catch (e: Exception) {
            return
        }
        noteOptionsNotHonoured(policy, sourcePath, warnings)
    }

    /**
     * The marker is sampled before and after building, so only a marker raised while this node was
     * converted can drop it. A marker raised while the node already failed, with a null line, adds
     * no second warning.
     */
    internal fun proxyLineForMihomoProxy(proxy: Map<String, Any?>, sourcePath: String, warnings: MutableList<String>): String? {
        // Consume a marker left by an earlier construction before judging this node.
        kLPolicyTakeUnwritableValueNote()
        val line = mihomoProxyLine(proxy, sourcePath, warnings)
        if (kLPolicyTakeUnwritableValueNote() && line != null) {
            // This node alone cannot be written into a policy line: omit it
            // with a warning and keep converting the rest.
            warnings.add("$sourcePath: $UNWRITABLE_NODE_NOTE")
            return null
        }
        return line
    }

    /**
     * Builds a parts list per proxy type: first the policy kind, usually followed by server and
     * port, then option strings, with the shared common options added last. For example {name: A,
     * type: trojan, server: s, port: 443, password: p} gives parts trojan, s, 443, password=p,
     * tls=true, joined into "A = ..." by kLPolicyJoinedFields. Every unsupported type, and every
     * missing required field, returns null with a warning.
     */
    private fun mihomoProxyLine(proxy: Map<String, Any?>, sourcePath: String, warnings: MutableList<String>): String? {
        // The name is sanitized again here. DIRECT and REJECT, in any case, pass unchanged.
        val name = sanitizePolicyName(stringValue(proxy["name"]))
        val type = stringValue(proxy["type"]).lowercase()
        if (name.isEmpty() || type.isEmpty()) {
            warnings.add("$sourcePath: proxy name/type is required")
            return null
        }

        val server = stringValue(proxy["server"])
        // port is a var because hysteria2 can take it from its ports range.
        var port = stringValue(proxy["port"])
        val parts: MutableList<String>

        // Stops at the first empty key and warns with the whole key list, such as "trojan server,
        // port, password is required".
        fun required(what: String, vararg keys: String): Boolean {
            for (key in keys) {
                if (stringValue(proxy[key]).isEmpty()) {
                    warnings.add("$sourcePath: $what ${keys.joinToString()} is required")
                    return false
                }
            }
            return true
        }

        when (type) {
            "anytls" -> {
                // AnyTLS checks its fields inline instead of through required, so its warning
                // names the three fields in its own wording.
                val password = stringValue(proxy["password"])
                if (server.isEmpty() || port.isEmpty() || password.isEmpty()) {
                    warnings.add("$sourcePath: anytls server/port/password is required")
                    return null
                }
                parts = mutableListOf("anytls", server, port, password)
                // TLS options are read from the top-level keys, and tls=true is written only when
                // tls is truthy.
                appendTLSOptionsFromProxy(proxy, parts, sourcePath, warnings)
                // KLNEKit manages its own AnyTLS session pool, so these knobs
                // are named and dropped.
                for (key in listOf("idle-session-check-interval", "idle-session-timeout", "min-idle-session")) {
                    // Any of these keys, even with a false or zero value, gives a warning, because
                    // only null counts as absent.
                    if (proxy[key] != null) {
                        warnings.add("$sourcePath.$key: AnyTLS session pooling is managed by KLNEKit and the value was dropped")
                    }
                }
            }
            "wireguard" -> {
                // peers[0] is merged over the top-level fields; KLNEKit
                // configures a single peer.
                val peers = proxy["peers"] as? List<*>
                // Only a first peer that is a mapping is used; otherwise the top-level fields
                // stand alone.
                val peer = peers?.firstOrNull() as? Map<*, *>
                var wireguard: Map<String, Any?> = proxy
                if (peer != null) {
                    val merged = LinkedHashMap<String, Any?>(proxy)
                    // Only these keys are overridden by the peer, with both pre-shared key
                    // spellings. Everything else, such as private-key, stays at the top level.
                    for (key in listOf("server", "port", "public-key", "pre-shared-key", "preshared-key", "reserved", "allowed-ips")) {
                        val value = peer[key]
                        if (value != null) merged[key] = value
                    }
                    // The merged map drops the peer list, so later reads see one flat peer.
                    merged.remove("peers")
                    wireguard = merged
                }
                val wireguardServer = stringValue(wireguard["server"])
                val wireguardPort = stringValue(wireguard["port"])
                val privateKey = stringValue(wireguard["private-key"])
                val peerPublicKey = stringValue(wireguard["public-key"]).ifEmpty { stringValue(wireguard["peer-public-key"]) }
                // The node is rejected only when both keys are missing; either one is enough to go
                // on.
                if (privateKey.isEmpty() && peerPublicKey.isEmpty()) {
                    warnings.add("$sourcePath: wireguard requires private-key or peer public-key")
                    return null
                }
                // The peer list was already checked to hold at least one mapping; extra peers are
                // counted in the warning.
                if (peers != null && peer != null && peers.size > 1) {
                    warnings.add("$sourcePath.peers: KLNEKit configures a single WireGuard peer; the first was used and ${peers.size - 1} more dropped")
                }
                // The AmneziaWG parameters are read from the original node, not from the merged
                // peer map.
                val amnezia = proxy[""] as? Map<*, *>
                val amneziaParts = ArrayList<String>()
                for (key in AMNEZIA_WG_KEYS) {
                    val value = stringValue(amnezia?.get(key))
                    // A value containing a double quote is not written; every other value is
                    // quoted with kLPolicyQuotedValue.
                    if (value.isNotEmpty() && !value.contains('"')) {
                        amneziaParts.add("$key=" + kLPolicyQuotedValue(value))
                    }
                }
                for (key in AMNEZIA_WG_UNSUPPORTED_KEYS) {
                    if (stringValue(amnezia?.get(key)).isNotEmpty()) {
                        warnings.add(sourcePath + "" + key + ": this AmneziaWG parameter is not supported by KLNEKit and was dropped")
                    }
                }
                val noAmnezia = amneziaParts.isEmpty()
                // The policy kind depends on whether any AmneziaWG parameter was written.
                parts = mutableListOf(if (!noAmnezia) "" else "wireguard")
                // Unlike the other types, server and port are optional here and are written only
                // when present.
                if (wireguardServer.isNotEmpty()) parts.add(wireguardServer)
                if (wireguardPort.isNotEmpty()) parts.add(wireguardPort)
                if (privateKey.isNotEmpty()) parts.add("private-key=$privateKey")
                if (peerPublicKey.isNotEmpty()) parts.add("peer-public-key=$peerPublicKey")
                // Keeps the text before the first slash, so a prefix length is dropped; an empty
                // result writes no option.
                stringValue(wireguard[""]).substringBefore("/").ifEmpty { null }?.let { parts.add("self-ip=$it") }
                stringValue(wireguard["ipv6"]).substringBefore("/").ifEmpty { null }?.let { parts.add("" + it) }
                // pre-shared-key is preferred, and preshared-key is the fallback spelling.
                stringValue(wireguard["pre-shared-key"]).ifEmpty { stringValue(wireguard["preshared-key"]) }.ifEmpty { null }?.let { parts.add("preshared-key=$it") }
                addOption(wireguard, parts, "", "")
                // keepalive is preferred, with persistent-keepalive as the fallback.
                stringValue(wireguard["keepalive"]).ifEmpty { stringValue(wireguard["persistent-keepalive"]) }.ifEmpty { null }?.let { parts.add("keepalive=$it") }
                // reserved cannot be combined with AmneziaWG parameters.
                joinedReserved(wireguard["reserved"]).ifEmpty { null }?.let { reserved ->
                    if (!noAmnezia) {
                        // reserved is dropped when any AmneziaWG parameter was written.
                        warnings.add("$sourcePath.reserved: cannot be combined with AmneziaWG parameters; reserved was dropped")
                    } else {
                        // A value with commas is quoted: [1,2,3] becomes reserved="1,2,3", while a
                        // scalar without a comma is written bare.
                        parts.add(if (reserved.contains(',')) "reserved=\"$reserved\"" else "reserved=$reserved")
                    }
                }
                // AmneziaWG parameters come after every plain WireGuard option in the line.
                parts.addAll(amneziaParts)
                // allowed-ips is written only when it came from a peer. Entries with a double
                // quote are skipped, and the rest are joined with ", " inside quotes.
                if (peer != null) {
                    values(wireguard["allowed-ips"])
                        .filter { !it.contains('"') }
                        .ifEmpty { null }
                        ?.let { parts.add("allowed-ips=\"" + it.joinToString(", ") + "\"") }
                } else if (values(proxy["allowed-ips"]).isNotEmpty()) {
                    warnings.add("$sourcePath.allowed-ips: mihomo does not apply a top-level allowed-ips to a single peer, and neither does KLNEKit now")
                }
                // Any workers value is only reported; nothing is written for it.
                if (proxy["workers"] != null) {
                    warnings.add("$sourcePath.workers: multi-worker WireGuard configuration not supported by KLNEKit")
                }
            }
            "socks5" -> {
                if (!required("socks5 proxy", "server", "port")) return null
                // A truthy tls switches the kind, and TLS options are added only for that kind.
                val kind = if (truthy(proxy["tls"])) "socks5-tls" else "socks5"
                // username and password keep their fixed positions even when empty.
                parts = mutableListOf(kind, server, port, stringValue(proxy["username"]), stringValue(proxy["password"]))
                if (kind == "socks5-tls") appendTLSOptionsFromProxy(proxy, parts, sourcePath, warnings)
                appendNetworkOptionsFromProxy(proxy, parts, sourcePath, warnings)
            }
            "trojan" -> {
                // Every converted Trojan node has TLS on, whatever the YAML's tls value.
                if (!required("trojan", "server", "port", "password")) return null
                // ss-opts are reported only and are never written.
                if (proxy["ss-opts"] != null) {
                    warnings.add("$sourcePath.ss-opts: Trojan-go ss-opts is not supported by this converter")
                }
                parts = mutableListOf("trojan", server, port, "password=${stringValue(proxy["password"])}")
                appendTransportOptionsFromProxy(proxy, parts, sourcePath, warnings)
                // appendTransportOptionsFromProxy adds tls=true only for a truthy tls, so this
                // adds it in the other cases and the line holds it exactly once.
                if (!parts.contains("tls=true")) parts.add("tls=true")
                if (proxy["tls"] != null && !truthy(proxy["tls"])) {
                    warnings.add("$sourcePath.tls: mihomo's Trojan always uses TLS; tls: false was ignored and the policy keeps tls=true")
                }
            }
            "hysteria2" -> {
                var password = stringValue(proxy["password"])
                // auth is the fallback when password is empty.
                if (password.isEmpty()) password = stringValue(proxy["auth"])
                val ports = stringValue(proxy["ports"])
                if (port.isEmpty() && ports.isNotEmpty()) {
                    // Takes the first number of the first range, so "443-450,500" gives port
                    // "443".
                    port = ports.split(",").first().split("-").first().trim()
                }
                if (server.isEmpty() || port.isEmpty() || password.isEmpty()) {
                    warnings.add("$sourcePath: hysteria2 server/port/password(auth) is required")
                    return null
                }
                parts = mutableListOf("hysteria2", server, port, "auth=$password")
                addOption(proxy, parts, "", "")
                addOption(proxy, parts, "obfs-password", "obfs-password")
                addOption(proxy, parts, "", "")
                addOption(proxy, parts, "down", "down")
                // The ports value was used above only to supply a missing port.
                if (proxy["ports"] != null) {
                    warnings.add("$sourcePath.ports: port hopping is not implemented; only the primary port is used")
                }
                appendTLSOptionsFromProxy(proxy, parts, sourcePath, warnings)
            }
            "ss" -> {
                if (!required("shadowsocks", "server", "port", "cipher", "password")) return null
                // The cipher and password keep fixed positions. Plugin options go first, transport
                // options next and UDP-over-TCP last.
                parts = mutableListOf("ss", server, port, stringValue(proxy["cipher"]), stringValue(proxy["password"]))
                appendShadowsocksPluginFromProxy(proxy, parts, sourcePath, warnings)
                appendTransportOptionsFromProxy(proxy, parts, sourcePath, warnings)
                appendUDPOverTCPFromProxy(proxy, parts, sourcePath, warnings)
            }
            "ssh" -> {
                if (!required("ssh proxy", "server", "port", "username")) return null
                parts = mutableListOf("ssh", server, port, stringValue(proxy["username"]))
                // An SSH password is optional and is written only when present.
                addOption(proxy, parts, "password", "password")
                // The key text is converted by sshPrivateKeyFromValue; an empty result, including
                // a key path, writes no option.
                sshPrivateKeyFromValue(proxy["private-key"], "$sourcePath.private-key", warnings).ifEmpty { null }?.let { parts.add("private-key=$it") }
                if (stringValue(proxy["private-key-passphrase"]).isNotEmpty()) {
                    // An encrypted key cannot be used; name it at import.
                    warnings.add("$sourcePath.private-key-passphrase: KLNEKit cannot use an encrypted private key; give it one without a passphrase")
                }
                // A host-key list becomes one quoted, comma-separated value; a scalar is quoted as
                // it stands.
                when (val host = proxy["host-key"]) {
                    is List<*> -> {
                        // A quote or comma inside a host-key entry would break
                        // the quoted list; drop just that entry (named).
                        val entries = host.mapNotNull { element ->
                            val item = stringValue(element)
                            if (item.isEmpty()) null
                            else if (item.contains('"') || item.contains(',')) {
                                warnings.add("$sourcePath.host-key: a host-key entry contains a quote or comma and cannot be written into the policy line; it was dropped")
                                null
                            } else {
                                item
                            }
                        }
                        if (entries.isNotEmpty()) {
                            parts.add("server-fingerprint=\"" + entries.joinToString(", ") + "\"")
                        }
                    }
                    else -> stringValue(host).ifEmpty { null }?.let { parts.add("server-fingerprint=\"$it\"") }
                }
                // Only reported; an SSH public key is never written.
                if (proxy["public-key"] != null) {
                    warnings.add("$sourcePath.public-key: SSH public-key is not needed; only private-key and host-key are required")
                }
                appendTransportOptionsFromProxy(proxy, parts, sourcePath, warnings)
            }
            "" -> {
                if (!required("", "server", "port", "cipher", "password")) return null
                parts = mutableListOf("", server, port, stringValue(proxy["cipher"]), stringValue(proxy["password"]))
                addOption(proxy, parts, "protocol", "protocol")
                // The YAML key and the written option name differ: protocol-param becomes
                // protocol_param.
                addOption(proxy, parts, "protocol-param", "protocol_param")
                addOption(proxy, parts, "", "")
                addOption(proxy, parts, "", "")
                appendTransportOptionsFromProxy(proxy, parts, sourcePath, warnings)
            }
            "http" -> {
                if (!required("http proxy", "server", "port")) return null
                // A truthy tls makes the node https, and TLS options are added only then.
                val kind = if (truthy(proxy["tls"])) "https" else "http"
                parts = mutableListOf(kind, server, port, stringValue(proxy["username"]), stringValue(proxy["password"]))
                if (kind == "https") appendTLSOptionsFromProxy(proxy, parts, sourcePath, warnings)
                appendNetworkOptionsFromProxy(proxy, parts, sourcePath, warnings)
            }
            "tuic" -> {
                // TUIC needs both uuid and password, and required warns about the first one
                // missing.
                if (!required("tuic", "server", "port", "uuid", "password")) return null
                val address = stringValue(proxy[""])
                val tlsSource = if (address.isNotEmpty() &&
                    stringValue(proxy[""]).isEmpty() &&
                    stringValue(proxy["servername"]).isEmpty()
                ) {
                    proxy + ("" to server)
                } else {
                    proxy
                }
                // Disabling SNI cannot be honoured, so a truthy disable-sni only gives a warning.
                if (truthy(proxy["disable-sni"])) {
                    warnings.add("$sourcePath.disable-sni: KLNEKit always sends the server name to a TUIC server")
                }
                if (proxy["heartbeat"] != null) {
                    warnings.add("$sourcePath.heartbeat: TUIC heartbeat is auto-managed by KLNEKit")
                }
                // The dialed host is the address read above when it is set, and server otherwise.
                parts = mutableListOf(
                    "tuic",
                    if (address.isNotEmpty()) address else server,
                    port,
                    "uuid=${stringValue(proxy["uuid"])}",
                    "password=${stringValue(proxy["password"])}"
                )
                // TLS options are taken from tlsSource, which is a copy only when the address
                // branch above applied.
                appendTLSOptionsFromProxy(tlsSource, parts, sourcePath, warnings)
            }
            "vless" -> {
                if (!required("vless", "server", "port", "uuid")) return null
                parts = mutableListOf("vless", server, port, "uuid=${stringValue(proxy["uuid"])}")
                // The flow is normalized before use; an empty result writes no flow option.
                val flow = kLPolicyNormalizedFlow(stringValue(proxy["flow"]))
                if (flow.isNotEmpty()) parts.add("flow=$flow")
                appendTransportOptionsFromProxy(proxy, parts, sourcePath, warnings)
                val plainFlow = flow == ""
                if (flow.isNotEmpty() && (!plainFlow || !parts.contains("tls=true") && !parts.contains("reality=true"))) {
                    // Inserted at index 4, directly after uuid and before the flow option.
                    parts.add(4, "")
                }
            }
            "vmess" -> {
                if (!required("vmess", "server", "port", "uuid")) return null
                parts = mutableListOf("vmess", server, port, "uuid=${stringValue(proxy["uuid"])}")
                val cipher = stringValue(proxy["cipher"]).lowercase()
                // "auto" or an absent cipher writes nothing. An unknown cipher writes nothing
                // either, but it gives a warning.
                when (cipher) {
                    "none", "aes-128-gcm", "chacha20-poly1305" -> parts.add("encrypt-method=$cipher")
                    "auto", "" -> Unit
                    else -> warnings.add("$sourcePath.cipher: unknown vmess cipher $cipher, using auto")
                }
                // A non-zero alterId needs the legacy MD5 handshake, which
                // KLNEKit does not speak.
                if (integerValueIsPositive(proxy["alterId"])) {
                    // Only reported: the node is still written and still converted.
                    warnings.add("$sourcePath.alterId: KLNEKit speaks VMess AEAD only; a non-zero alterId (${stringValue(proxy["alterId"])}) requires the legacy MD5 handshake and will not connect")
                }
                appendTransportOptionsFromProxy(proxy, parts, sourcePath, warnings)
            }
            else -> {
                // A known but unconverted type gives its reason from the table; any other type
                // gets a generic warning.
                val reason = KNOWN_MISSING_PROXY_TYPES[type]
                warnings.add(
                    if (reason != null) "$sourcePath: proxy type '$type' was skipped — $reason"
                    else "$sourcePath: unsupported proxy type $type"
                )
                return null
            }
        }

        // Runs after each supported type's own parts, so the common options always come last.
        appendCommonOptionsFromProxy(proxy, parts)

        // Each listed key that is present gives a warning; the two exceptions below are skipped.
        for (key in listOf("ip-version", "interface-name", "routing-mark", "", "udp-over-tcp", "udp-over-tcp-version", "packet-encoding", "global-padding", "authenticated-length", "encryption")) {
            // ss maps udp-over-tcp itself, and encryption "none" is a no-op,
            // so neither is named.
            if (type == "ss" && key.startsWith("udp-over-tcp")) continue
            if (key == "encryption" && stringValue(proxy[key]).lowercase() == "none") continue
            if (proxy[key] != null) {
                warnings.add("$sourcePath.$key: option has no KLNEKit equivalent and was dropped")
            }
        }
        // The sanitized name and the parts joined by kLPolicyJoinedFields make up the policy line.
        return "$name = ${kLPolicyJoinedFields(parts)}"
    }

    private fun addOption(proxy: Map<String, Any?>, parts: MutableList<String>, key: String, optionName: String) {
        // An empty or missing value writes nothing, and a value is written without quoting.
        stringValue(proxy[key]).ifEmpty { null }?.let { parts.add("$optionName=$it") }
    }

    private fun appendCommonOptionsFromProxy(proxy: Map<String, Any?>, parts: MutableList<String>) {
        val udp = proxy["udp"]
        // udp-relay=false is written only when udp is present and falsy; an absent udp writes
        // nothing. The contains check stops a second copy.
        if (udp != null && !truthy(udp) && !parts.contains("udp-relay=false")) {
            parts.add("udp-relay=false")
        }
        if (truthy(proxy[""]) && !parts.contains("")) parts.add("")
        // dialer-proxy has already been renamed to its sanitized target and is quoted with
        // kLPolicyQuotedName.
        stringValue(proxy["dialer-proxy"]).ifEmpty { null }?.let { dialer ->
            parts.add("underlying-proxy=" + kLPolicyQuotedName(dialer))
        }
    }

    private fun appendNetworkOptionsFromProxy(
        proxy: Map<String, Any?>,
        parts: MutableList<String>,
        sourcePath: String,
        warnings: MutableList<String>
    ) {
        // The network is matched lowercased. tcp or an absent network adds nothing.
        when (stringValue(proxy["network"]).lowercase()) {
            "ws" -> {
                parts.add("ws=true")
                val ws = proxy["ws-opts"] as? Map<*, *>
                stringValue(ws?.get("path")).ifEmpty { null }?.let { parts.add("ws-path=$it") }
                val wsHeaders = ws?.get("headers") as? Map<*, *>
                // Headers become "Name:value" joined by "|". A list value gives its first element,
                // so {Host: [a, b]} gives "Host:a".
                wsHeaders?.entries
                    ?.map { "${it.key}:${firstStringOf(it.value)}" }
                    ?.ifEmpty { null }
                    ?.let { parts.add("ws-headers=" + it.joinToString("|")) }
                // max-early-data cannot be carried, so its presence is only reported.
                if (ws?.get("max-early-data") != null) {
                    warnings.add("$sourcePath.ws-opts.max-early-data: not supported by KLNEKit")
                }
                if (truthy(ws?.get("v2ray-http-upgrade"))) {
                    warnings.add("$sourcePath.ws-opts.v2ray-http-upgrade: KLNEKit performs a full WebSocket handshake; the HTTP-Upgrade variant is not supported")
                }
            }
            "grpc" -> {
                parts.add("")
                val grpc = proxy[""] as? Map<*, *>
                // The gRPC service name and multi-mode are read from the node's nested gRPC
                // options map.
                stringValue(grpc?.get("grpc-service-name")).ifEmpty { null }?.let { parts.add("grpc-service-name=$it") }
                if (truthy(grpc?.get("grpc-multi-mode"))) parts.add("grpc-multi-mode=true")
                // KLNEKit's gRPC always runs over TLS, so name a node with
                // nothing that implies one.
                val hasTLS = truthy(proxy["tls"]) || proxy["reality-opts"] is Map<*, *> ||
                    stringValue(proxy["type"]).lowercase() == "trojan"
                // Warns when neither tls, reality-opts nor the Trojan type implies TLS.
                if (!hasTLS) warnings.add("$sourcePath.network: KLNEKit's gRPC always runs over TLS; a plaintext (h2c) gRPC server will not answer it")
            }
            "xhttp", "splithttp" -> {
                parts.add("")
                // splithttp-opts is read only when the first options map is absent.
                val xhttp = (proxy[""] ?: proxy["splithttp-opts"]) as? Map<*, *>
                if (xhttp != null) {
                    stringValue(xhttp["path"]).ifEmpty { null }?.let { parts.add("" + it) }
                    stringValue(xhttp["host"]).ifEmpty { null }?.let { parts.add("" + it) }
                    stringValue(xhttp["mode"]).ifEmpty { null }?.let { parts.add("" + it.lowercase()) }
                    (xhttp["headers"] as? Map<*, *>)?.entries
                        ?.map { "${it.key}:${firstStringOf(it.value)}" }
                        ?.ifEmpty { null }
                        ?.let { parts.add("" + it.joinToString("|")) }
                    stringValue(xhttp["x-padding-bytes"]).ifEmpty { null }?.let { parts.add("" + it) }
                    // "N-M" ranges: the upper bound for the post size, the
                    // lower bound for the interval.
                    leadingInteger(stringValue(xhttp["sc-max-each-post-bytes"]).split("-").last())
                        .takeIf { it > 0 }?.let { parts.add("xhttp-max-post-bytes=$it") }
                    // leadingInteger gives 0 when nothing can be read, and takeIf drops results of
                    // zero or below, so an unreadable value writes no option.
                    leadingInteger(stringValue(xhttp["sc-min-posts-interval-ms"]).split("-").first())
                        .takeIf { it > 0 }?.let { parts.add("xhttp-min-post-interval=$it") }
                    (xhttp["download-settings"] as? Map<*, *>)?.let { download ->
                        stringValue(download["server"]).ifEmpty { null }?.let { parts.add("xhttp-download-server=$it") }
                        // Only the download server and port are carried, and a port of zero or
                        // below writes nothing.
                        leadingInteger(stringValue(download["port"])).takeIf { it > 0 }?.let { parts.add("xhttp-download-port=$it") }
                        // Every other download key is named in a single warning.
                        val ignored = download.keys.map { stringValue(it) }.filter { it != "server" && it != "port" }
                        if (ignored.isNotEmpty()) {
                            warnings.add("$sourcePath.xhttp-opts.download-settings: only server and port are used; ${ignored.joinToString(", ")} took the upload side's values")
                        }
                    }
                    // Each unsupported xhttp option that is present gives its own warning.
                    for (key in listOf("reuse-settings", "no-grpc-header", "extra")) {
                        if (xhttp[key] != null) {
                            warnings.add(sourcePath + "" + key + ": not supported by KLNEKit and was dropped")
                        }
                    }
                }
            }
            "httpupgrade" -> warnings.add("$sourcePath.network: the HTTP-Upgrade transport is not supported by KLNEKit")
            "h2" -> warnings.add("$sourcePath.network: HTTP/2 transport (h2) is not supported by KLNEKit")
            "http" -> warnings.add("$sourcePath.network: the HTTP-obfuscation transport is not supported by KLNEKit")
            "tcp", "" -> Unit
            else -> {
                // The unknown network name is put in the warning, and the node is still written
                // without it.
                val network = stringValue(proxy["network"]).lowercase()
                warnings.add("$sourcePath.network: the $network transport is not supported by KLNEKit; the node was written without it and will not reach a server that expects it")
            }
        }
        val smux = proxy[""] as? Map<*, *>
        // Only an enabled smux gives a warning; nothing is written for it.
        if (truthy(smux?.get("enabled"))) {
            warnings.add("$sourcePath.smux: multiplexing (smux) has no KLNEKit equivalent; mux is left off")
        }
    }

    private fun appendRealityOptionsFromProxy(
        proxy: Map<String, Any?>,
        parts: MutableList<String>,
        sourcePath: String,
        warnings: MutableList<String>
    ) {
        // Nothing is written unless reality-opts is a mapping.
        val reality = proxy["reality-opts"] as? Map<*, *> ?: return
        parts.add("reality=true")
        val publicKey = stringValue(reality["public-key"])
        if (publicKey.isEmpty()) {
            // A missing public-key gives a warning but still keeps reality=true.
            warnings.add("$sourcePath.reality-opts: no public-key; a REALITY node cannot connect without it")
        } else {
            parts.add("public-key=$publicKey")
        }
        stringValue(reality["spider-x"]).ifEmpty { null }?.let { parts.add("spiderx=$it") }
        stringValue(reality["short-id"]).ifEmpty { null }?.let { parts.add("short-id=$it") }
        // The REALITY server name comes from servername, or from the fallback name field when that
        // is empty.
        stringValue(proxy["servername"]).ifEmpty { stringValue(proxy[""]) }
            .ifEmpty { null }
            ?.let { parts.add("server-name=$it") }
    }

    private fun appendShadowsocksPluginFromProxy(
        proxy: Map<String, Any?>,
        parts: MutableList<String>,
        sourcePath: String,
        warnings: MutableList<String>
    ) {
        val plugin = stringValue(proxy["plugin"]).lowercase()
        // An empty or missing plugin writes nothing.
        if (plugin.isEmpty()) return
        // plugin-opts that is not a mapping counts as empty, so every option falls back to its
        // default.
        val options = proxy["plugin-opts"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
        when (plugin) {
            "v2ray-plugin" -> {
                val dropped = mutableListOf<String>()
                val transport = v2rayPluginPartsFromOptions(options, dropped)
                val transportParts = transport.parts
                if (transportParts == null) {
                    // The node is still converted without the plugin; only a warning is added.
                    warnings.add("$sourcePath.plugin: Shadowsocks plugin 'v2ray-plugin' in ${transport.unusableMode} mode has no KLNEKit equivalent; the proxy will not connect without it")
                    return
                }
                parts.addAll(transportParts)
                // Options the WebSocket mapping cannot carry are each named in a warning.
                for (key in dropped) {
                    warnings.add("$sourcePath.plugin-opts.$key: option has no KLNEKit equivalent and was dropped")
                }
            }
            "simple-obfs", "", "" -> {
                // The mode is lowercased and is "http" when absent.
                parts.add("" + stringValue(options["mode"]).lowercase().ifEmpty { "http" })
                stringValue(options["host"]).ifEmpty { null }?.let { parts.add("" + it) }
            }
            "shadow-tls" -> {
                val password = stringValue(options["password"])
                if (password.isEmpty()) {
                    // Without a password no ShadowTLS option is written, but the rest of the node
                    // stays.
                    warnings.add("$sourcePath.plugin-opts.password: ShadowTLS v3 needs its password; the proxy will not connect without it")
                    return
                }
                parts.add("shadow-tls-password=${kLPolicyQuotedValue(password)}")
                stringValue(options["host"]).ifEmpty { null }?.let { parts.add("shadow-tls-sni=${kLPolicyQuotedValue(it)}") }
                // mihomo defaults a missing version to 2; only v3 is
                // implemented, so any other version is named.
                val version = stringValue(options["version"])
                // Only the exact string "3" sets the version; anything else gives a warning and
                // the policy carries no version option.
                if (version == "3") {
                    parts.add("shadow-tls-version=3")
                } else {
                    warnings.add(
                        "$sourcePath.plugin-opts.version: ShadowTLS v" +
                            (if (version.isEmpty()) "2 (mihomo's default)" else version) +
                            " is not implemented; KLNEKit speaks v3 only, and this proxy was converted as v3"
                    )
                }
                // Added only when the top-level flag is off, because the top-level flag is written
                // later by the TLS helper and would otherwise appear twice.
                if (truthy(options["skip-cert-verify"]) && !truthy(proxy["skip-cert-verify"])) {
                    parts.add("skip-cert-verify=true")
                }
                // Options with nothing to map onto are named, not dropped silently.
                for (key in listOf("fingerprint", "alpn")) {
                    if (options[key] != null) {
                        warnings.add("$sourcePath.plugin-opts.$key: option has no KLNEKit equivalent and was dropped")
                    }
                }
            }
            else -> warnings.add("$sourcePath.plugin: Shadowsocks plugin '$plugin' has no KLNEKit equivalent; the proxy will not connect without it")
        }
    }

    private fun appendTLSOptionsFromProxy(
        proxy: Map<String, Any?>,
        parts: MutableList<String>,
        sourcePath: String,
        warnings: MutableList<String>
    ) {
        val tls = truthy(proxy["tls"])
        // tls=true is written only for a truthy tls; callers such as Trojan add it themselves when
        // needed.
        if (tls) parts.add("tls=true")
        var sni = stringValue(proxy["servername"])
        // servername is preferred, with the other name field as the fallback.
        if (sni.isEmpty()) sni = stringValue(proxy[""])
        val type = stringValue(proxy["type"]).lowercase()
        // A TLS VMess/VLESS node with no server name takes it from its
        // ws-opts Host header.
        if (sni.isEmpty() && tls &&
            (type == "vmess" || type == "vless") &&
            stringValue(proxy["network"]).lowercase() == ""
        ) {
            // The loop does not stop at a match, so when several keys differ only in case the last
            // one iterated gives the name. A list value gives its first element.
            val headers = (proxy["ws-opts"] as? Map<*, *>)?.get("headers") as? Map<*, *>
            if (headers != null) {
                for ((key, value) in headers) {
                    if (key is String && key.equals("Host", ignoreCase = true)) {
                        sni = firstStringOf(value)
                    }
                }
            }
        }
        // The server name is written only when one was found.
        if (sni.isNotEmpty()) parts.add("" + sni)
        val ech = proxy[""] as? Map<*, *>
        // ECH options are written only when ech-opts is a mapping with a truthy enable.
        if (ech != null && truthy(ech["enable"])) {
            parts.add("")
            val config = firstStringOf(ech["config"])
            if (config.isNotEmpty()) {
                // An inline ECH config is written as ech-config.
                parts.add("ech-config=$config")
            }
            // The ECH config is looked up for the server name, so a different
            // query-server-name is named.
            val queryServer = stringValue(ech["query-server-name"])
            // Gives the warning below a name to compare; this happens after the server name was
            // written, so it adds no option.
            if (sni.isEmpty()) sni = stringValue(proxy["server"])
            // Warns only when there is no inline config and the query name differs, ignoring case,
            // from the name used for the lookup.
            if (queryServer.isNotEmpty() &&
                config.isEmpty() &&
                !queryServer.equals(sni, ignoreCase = true)
            ) {
                warnings.add("$sourcePath.ech-opts.query-server-name: the ECH config is looked up for '$sni', not for '$queryServer'; set ech-config= to use that name's config")
            }
        }
        if (truthy(proxy["skip-cert-verify"])) parts.add("skip-cert-verify=true")
        // alpn values are joined with "|": ["h2","http/1.1"] gives "alpn=h2|http/1.1".
        values(proxy["alpn"]).ifEmpty { null }?.let { parts.add("alpn=" + it.joinToString("|")) }
        stringValue(proxy["client-fingerprint"]).ifEmpty { null }?.let { parts.add("fingerprint=$it") }
        // The YAML fingerprint is a certificate pin and is written as cert-fingerprint-sha256,
        // while client-fingerprint becomes fingerprint.
        stringValue(proxy["fingerprint"]).ifEmpty { null }?.let { parts.add("cert-fingerprint-sha256=$it") }
    }

    private fun appendTransportOptionsFromProxy(
        proxy: Map<String, Any?>,
        parts: MutableList<String>,
        sourcePath: String,
        warnings: MutableList<String>
    ) {
        // TLS comes first, then the network transport, then REALITY, which can add its own
        // server-name.
        appendTLSOptionsFromProxy(proxy, parts, sourcePath, warnings)
        appendNetworkOptionsFromProxy(proxy, parts, sourcePath, warnings)
        appendRealityOptionsFromProxy(proxy, parts, sourcePath, warnings)
    }

    /** UDP-over-TCP for an ss node: versions 1 and 2 are carried, a missing
     *  version means 1, and anything else is named and converted as 1. */
    private fun appendUDPOverTCPFromProxy(
        proxy: Map<String, Any?>,
        parts: MutableList<String>,
        sourcePath: String,
        warnings: MutableList<String>
    ) {
        // Nothing is written unless udp-over-tcp is truthy.
        if (!truthy(proxy["udp-over-tcp"])) return
        val requested = proxy["udp-over-tcp-version"]
        // The version is parsed from its string form, so both the number 2 and "2" are read as 2.
        val parsed = if (requested != null) stringValue(requested).toIntOrNull() else null
        var version = 1
        // A missing version gives 1 silently; "x" gives 1 with a warning.
        if (parsed == null) {
            if (requested != null) {
                warnings.add("$sourcePath.udp-over-tcp-version: not a UoT version; using 1 as mihomo does by default")
            }
        } else if (parsed != 1 && parsed != 2) {
            // A number other than 1 or 2, such as 3, gives a warning and falls back to 1.
            warnings.add("$sourcePath.udp-over-tcp-version: unknown UoT version $parsed; using 1 as mihomo does by default")
        } else {
            version = parsed
        }
        parts.add("udp-over-tcp=true")
        parts.add("udp-over-tcp-version=$version")
    }

    internal fun v2rayPluginPartsFromOptions(options: Map<*, *>, droppedKeys: MutableList<String>): KLV2rayPluginTransportParts {
        // Keys are lowercased, and a later key that differs only in case overwrites an earlier
        // one.
        val normalized = LinkedHashMap<String, Any?>()
        for ((key, value) in options) {
            val normalizedKey = stringValue(key).lowercase()
            if (normalizedKey.isNotEmpty()) normalized[normalizedKey] = value
        }
        val mode = stringValue(normalized["mode"]).lowercase()
        // An empty mode counts as websocket; any other mode returns no parts and names the mode.
        if (mode.isNotEmpty() && mode != "websocket") {
            return KLV2rayPluginTransportParts(null, mode)
        }
        val parts = mutableListOf("ws=true")
        stringValue(normalized["path"]).ifEmpty { null }?.let { parts.add("ws-path=$it") }
        var host = stringValue(normalized["host"])
        val headers = ArrayList<String>()
        val rawHeaders = normalized["headers"]
        if (rawHeaders is Map<*, *>) {
            // Header keys are sorted so the written list is in a stable order.
            for (headerKey in rawHeaders.keys.sortedBy { stringValue(it) }) {
                val headerName = stringValue(headerKey)
                val headerValue = firstStringOf(rawHeaders[headerKey])
                if (headerName.isEmpty()) continue
                // A Host header sets the host instead of being carried.
                if (headerName.lowercase() == "host") {
                    // A Host header with a value replaces the host option; an empty value leaves
                    // the option as it was.
                    if (headerValue.isNotEmpty()) host = headerValue
                    continue
                }
                headers.add("$headerName:$headerValue")
            }
        } else if (rawHeaders != null) {
            // A headers value that is not a mapping is reported as dropped.
            droppedKeys.add("headers")
        }
        // Host goes first: host h and header X:1 give ws-headers=Host:h|X:1.
        if (host.isNotEmpty()) headers.add(0, "Host:$host")
        if (headers.isNotEmpty()) parts.add("ws-headers=" + headers.joinToString("|"))
        if (normalized.containsKey("") && muxIsOff(normalized[""])) parts.add("")
        if (truthy(normalized["tls"])) {
            parts.add("tls=true")
            // With TLS on, the host is also written as the server name.
            if (host.isNotEmpty()) parts.add("" + host)
        }
        if (truthy(normalized["skip-cert-verify"])) parts.add("skip-cert-verify=true")
        val known = setOf("mode", "path", "host", "headers", "tls", "skip-cert-verify", "")
        // Every key outside the known set is reported, in sorted order.
        for (key in normalized.keys.sorted().filter { it !in known }) {
            droppedKeys.add(key)
        }
        return KLV2rayPluginTransportParts(parts, null)
    }

    /**
     * Accepts a string, a YAML list of lines joined with newlines, a JSON array or primitive, or
     * any other scalar via toString; a mapping gives "".
     */
    internal fun sshPrivateKeyFromValue(value: Any?, sourcePath: String, warnings: MutableList<String>): String {
        val text = when (value) {
            null -> ""
            is String -> value
            is List<*> -> value.joinToString("\n") { it?.toString() ?: "" }
            is JsonArray -> value.joinToString("\n") { if (it is JsonPrimitive) it.asString else "" }
            is JsonElement -> if (value is JsonPrimitive) value.asString else ""
            !is Map<*, *> -> value.toString()
            else -> ""
        }
        val key = text.trim()
        if (key.isEmpty()) return ""
        // A PEM key is passed on base64-encoded.
        if (key.contains("PRIVATE KEY")) {
            // The trimmed PEM text plus a closing newline is base64-encoded, so the multi-line key
            // fits on one line.
            return Base64.getEncoder().encodeToString("$key\n".toByteArray(Charsets.UTF_8))
        }
        if (!key.startsWith("/") && !key.startsWith("~")) {
            // Any other key that is not a path has all whitespace removed, so a wrapped key
            // becomes one unbroken string.
            return key.filterNot { it.isWhitespace() }
        }
        // A value starting with "/" or "~" is treated as a path and gives "".
        warnings.add("$sourcePath: a key file path cannot be read here; paste the key itself")
        return ""
    }

    // MARK: - Provider sections

    fun convertProxyProvider(
        name: String,
        providerData: Map<String, Any?>,
        warnings: MutableList<String>,
        unsupportedFields: MutableList<String>
    ): String? {
        // A type that is not a string counts as missing.
        val type = providerData["type"] as? String
        val url = providerData["url"] as? String
        val path = providerData["path"] as? String
        if (type == null) {
            warnings.add("Proxy provider '$name' has no type, skipping")
            return null
        }
        when (type.lowercase()) {
            "http" -> {
                if (url == null) {
                    unsupportedFields.add("Proxy provider '$name': missing url for http type")
                    return null
                }
                // When no path is given it comes from the name: "sub" gives "provider-sub.yaml".
                // The refresh interval is always 86400.
                val filePath = path ?: "provider-$name.yaml"
                return "[Proxy Provider]\n$name = type=http, url=$url, path=$filePath, interval=86400, format=mihomo-yaml"
            }
            "file" -> {
                if (path == null) {
                    unsupportedFields.add("Proxy provider '$name': missing path for file type")
                    return null
                }
                // A file provider needs a path; it gets the same interval and format as the http
                // form.
                return "[Proxy Provider]\n$name = type=file, path=$path, interval=86400, format=mihomo-yaml"
            }
        }
        // Reached by every type other than http and file, matched case-insensitively.
        unsupportedFields.add("Unsupported proxy provider type '$type' for $name")
        return null
    }

    fun convertRuleProvider(
        name: String,
        ruleData: Map<String, Any?>,
        warnings: MutableList<String>,
        unsupportedFields: MutableList<String>
    ): String? {
        val type = ruleData["type"] as? String
        // An absent behavior, or one that is not a string, becomes domain.
        val behavior = ruleData["behavior"] as? String ?: "domain"
        val url = ruleData["url"] as? String
        val path = ruleData["path"] as? String
        if (type == null) {
            warnings.add("Rule provider '$name' has no type, skipping")
            return null
        }
        when (type.lowercase()) {
            "http" -> {
                if (url == null) {
                    unsupportedFields.add("Rule provider '$name': missing url")
                    return null
                }
                // When no path is given it comes from the name: "ads" gives "rule-ads.yaml".
                val filePath = path ?: "rule-$name.yaml"
                return "[Rule Provider]\n$name, http, url=$url, path=$filePath, behavior=$behavior"
            }
            "file" -> {
                if (path == null) {
                    unsupportedFields.add("Rule provider '$name': missing path")
                    return null
                }
                // Reached only when a file provider has a path; the behavior is written as given
                // or defaulted.
                return "[Rule Provider]\n$name, file, path=$path, behavior=$behavior"
            }
        }
        // Reached by every type other than http and file, matched case-insensitively.
        unsupportedFields.add("Unsupported rule provider type '$type' for $name")
        return null
    }

    // MARK: - Value helpers

    private fun sanitizePolicyName(name: String): String {
        // DIRECT and REJECT, in any case, are returned unchanged. Otherwise ',' becomes a space
        // and '=' becomes '-', and comment markers are escaped; "a=b" gives "a-b". The result is
        // trimmed only when it changed, and a blank result becomes "policy".
        if (name.isNotEmpty() && !name.equals("DIRECT", ignoreCase = true) && !name.equals("REJECT", ignoreCase = true)) {
            val escaped = klImportPolicyNameEscapingCommentMarkers(
                if (!name.contains(',') && !name.contains('=')) name
                else name.replace(',', ' ').replace('=', '-')
            )
            if (escaped != name) {
                val trimmed = escaped.trim()
                return if (trimmed.isEmpty()) "policy" else trimmed
            }
        }
        return name
    }

    /**
     * Collections and maps give "". Other values use toString, so 443 gives "443" and true gives
     * "true", and every result passes through klImportSanitizedScalar.
     */
    private fun stringValue(value: Any?): String {
        if (value == null) return ""
        if (value is String) return klImportSanitizedScalar(value)
        return if (value !is Collection<*> && value !is Map<*, *>) klImportSanitizedScalar(value.toString()) else ""
    }

    /**
     * A YAML list or JSON array gives its first element as text. A JSON primitive gives its
     * string, and any other JSON element gives "".
     */
    internal fun firstStringOf(value: Any?): String {
        if (value is List<*>) return stringValue(value.firstOrNull())
        if (value is JsonArray) {
            val elements = value.asList()
            if (elements.size > 0) {
                val first = elements[0] as JsonElement
                if (first is JsonPrimitive) return klImportSanitizedScalar(first.asString)
            }
        } else {
            if (value !is JsonElement) return stringValue(value)
            if (value is JsonPrimitive) return klImportSanitizedScalar(value.asString)
        }
        return ""
    }

    /**
     * Numbers use toInt, so 0.5 is false. Strings accept "true", "yes" and "1" only.
     */
    private fun truthy(value: Any?): Boolean {
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.equals("true", ignoreCase = true) || value.equals("yes", ignoreCase = true) || value == "1"
            else -> false
        }
    }

    /**
     * A Boolean is off when false and a number when zero; other values are compared, lowercased,
     * with the listed words.
     */
    private fun muxIsOff(value: Any?): Boolean {
        if (value is Boolean) return !value
        if (value is Number) return value.toLong() == 0L
        return setOf("0", "false", "", "off").contains(stringValue(value).trim().lowercase())
    }

    /**
     * A list keeps its non-empty text items, and a scalar gives a one-item list or an empty list.
     */
    private fun values(value: Any?): List<String> {
        if (value is List<*>) {
            return value.mapNotNull { stringValue(it).ifEmpty { null } }
        }
        return stringValue(value).ifEmpty { null }?.let { listOf(it) } ?: emptyList()
    }

    /**
     * [1,2,3] gives "1,2,3". An empty list, or a list with any empty item, gives "", so no
     * reserved option is written.
     */
    private fun joinedReserved(value: Any?): String {
        if (value !is Collection<*>) return stringValue(value)
        val items = value.map { stringValue(it) }
        if (items.isEmpty() || items.any { it.isEmpty() }) return ""
        return items.joinToString(",")
    }

    /**
     * Numbers are compared with zero, and strings are tested against the pattern; any other value
     * gives false.
     */
    private fun integerValueIsPositive(value: Any?): Boolean {
        return when (value) {
            is Number -> value.toLong() > 0L
            is String -> Regex("").containsMatchIn(value)
            else -> false
        }
    }

    /**
     * Parses the first capture group of the first match. No match, or a number too large for a
     * Long, gives 0.
     */
    private fun leadingInteger(text: String): Long {
        val match = Regex("").find(text) ?: return 0L
        return match.groupValues[1].toLongOrNull() ?: 0L
    }
}
