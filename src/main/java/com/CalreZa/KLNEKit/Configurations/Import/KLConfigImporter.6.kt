package com.CalreZa.KLNEKit.Configurations.Import

import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import mc.JsonArray
import mc.JsonElement
import mc.JsonNull
import mc.JsonPrimitive

object KLConfigImporter {

    // Warns and returns false as soon as one of the given (name, value) fields is empty.
    private fun requireFields(
        type: String,
        warnings: MutableList<String>,
        seen: MutableList<String>,
        line: String,
        vararg fields: Pair<String, String>,
        label: String = type
    ): Boolean {
        for (field in fields) {
            if (field.second.isEmpty()) {
                // The warning lists every required field name, not just the empty one.
                addWarning(warnings, seen, line, "$label requires ${fields.joinToString(", ") { it.first }}")
                return false
            }
        }
        return true
    }

    private fun downloadPolicyReference(raw: String?, policyGroupMap: Map<String, String>): String? {
        val name = raw?.trim().orEmpty()
        if (name.isEmpty()) return null
        val resolved = resolvedPolicyReference(name, policyGroupMap)
        if (resolved.isEmpty()) return null
        // DIRECT, in any case, is treated as having no download policy.
        if (resolved.equals("DIRECT", ignoreCase = true)) return null
        return resolved
    }

    private fun echConfigBase64(value: JsonElement?): String {
        value ?: return ""
        if (value is JsonNull) return ""
        val lines = mutableListOf<String>()
        if (value is JsonArray) {
            for (v in value.asJsonArray) {
                if (v.isJsonPrimitive && v.asJsonPrimitive.isString) {
                    lines.add(v.asString)
                }
            }
        } else if (value is JsonPrimitive && value.asJsonPrimitive.isString) {
            lines.addAll(value.asString.split("\n"))
        } else {
            return ""
        }

        // Drops PEM armour lines and joins the remaining base64 body.
        val builder = StringBuilder()
        for (line in lines) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue
            if (trimmed.startsWith("-----")) continue
            builder.append(trimmed)
        }
        if (builder.isEmpty()) return ""

        // Only the character set is checked, not length or padding; one stray character discards
        // the whole value.
        for (c in builder) {
            if (!"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".contains(c)) {
                val logger = KLLogManager
                val level = KLLogLevel.Warning
                // Logs only when warnings are enabled for the file log and some log section is
                // active.
                if (level.priority <= logger.fileLogLevel.priority && logger.logSection != KLLogSection.None.mask) {
                    logger.logFromCaller({ "ECH config is not valid base64 and was ignored" }, level)
                }
                return ""
            }
        }

        return builder.toString()
    }

    private fun expandInlineRuleProvider(
        entry: Map<String, Any?>,
        providerName: String,
        policy: String,
        classicalNoResolve: Boolean,
        rules: MutableList<String>,
        line: String,
        warnings: MutableList<String>,
        seen: MutableList<String>
    ) {
        // Without a policy no rule can be written, so the whole provider yields nothing.
        if (policy.isEmpty()) return
        val behavior = stringValue(entry["behavior"]).lowercase()
            .ifEmpty { "domain" }
        val payload = entry["payload"] as? List<*> ?: return
        for (entry in payload) {
            val value = stringValue(entry).trim()
            if (value.isEmpty() || value.startsWith("#")) continue
            val rule = when (behavior) {
                "domain" -> when {
                    // "+.example.com" and ".example.com" both become a suffix rule for
                    // "example.com".
                    value.startsWith("+.") -> "DOMAIN-SUFFIX,${value.substring(2)},$policy"
                    value.startsWith(".") -> "DOMAIN-SUFFIX,${value.substring(1)},$policy"
                    value.contains("*") -> "DOMAIN-WILDCARD,$value,$policy"
                    else -> "DOMAIN,$value,$policy"
                }
                "ipcidr" -> "IP-CIDR,$value,$policy${if (classicalNoResolve) ",no-resolve" else ""}"
                else -> {
                    val fields = value.split(",").toMutableList()
                    if (fields.size < 2) {
                        addWarning(warnings, seen, line, "inline provider $providerName: malformed classical entry '$value'")
                        continue
                    }
                    fields.add(minOf(2, fields.size), policy)
                    val before = seen.size
                    val converted = convertClashRule(fields.joinToString(","), seen)
                        ?.removePrefix("[Rule]\n")
                    // Re-files a new conversion message that is not a rules[...] note as a warning of this line.
                    if (seen.size > before) {
                        val message = seen.last()
                        if (!message.startsWith("rules[")) {
                            seen.removeAt(seen.lastIndex)
                            addWarning(warnings, seen, line, message)
                        }
                    }
                    // Entries the converter rejects or empties are skipped; any message was
                    // already filed above.
                    if (converted.isNullOrEmpty()) continue
                    converted
                }
            }
            appendRuleLine(rule, rules, line, warnings, seen)
        }
    }

    private fun expandMihomoSubRuleReference(
        line: String,
        parentCondition: String?,
        subRules: Map<*, *>,
        providers: Map<String, String>,
        policyGroupMap: Map<String, String>,
        lineNumber: String,
        rules: MutableList<String>,
        warnings: MutableList<String>,
        seen: MutableList<String>,
        depth: Int,
        expanding: MutableSet<String>
    ) {
        // Depth is one more per nested SUB-RULE, so chains deeper than 8 levels are cut off with a
        // warning.
        if (depth > 8) {
            addWarning(rules, warnings, lineNumber, "mihomo SUB-RULE nesting exceeds the maximum depth of 8; branch was skipped")
            return
        }
        val fields = mihomoTopLevelFields(line)
        if (fields.size < 3 || fields[0].uppercase() != "SUB-RULE") {
            addWarning(rules, warnings, lineNumber, "mihomo SUB-RULE reference is malformed and was skipped")
            return
        }
        val name = fields[2].trim()
        val sub = subRules[name]
        val allowed = sub is Map<*, *> || sub is List<*>
        if (!allowed) {
            addWarning(rules, warnings, lineNumber, "mihomo SUB-RULE '$name' is not defined and was skipped")
            return
        }
        // A name is in the set only while its own branch is expanding, so one sub-rule may appear
        // in sibling branches; only re-entry on the same path counts as a cycle.
        if (expanding.contains(name)) {
            addWarning(rules, warnings, lineNumber, "mihomo SUB-RULE '$name' forms a cycle and was skipped")
            return
        }
        val subMap = sub as? Map<*, *>
        // Accepts a bare list, else a map's "rules" list, else its "payload" list.
        val childEntries = ((sub as? List<*>)
            ?: subMap?.get("rules") as? List<*>
            ?: subMap?.get("payload") as? List<*>)
        if (childEntries == null) {
            addWarning(rules, warnings, lineNumber, "mihomo SUB-RULE '$name' has no rules list and was skipped")
            return
        }
        val clauseCondition = mihomoSubRuleCondition(fields[1], providers, policyGroupMap, lineNumber, rules, warnings)
            ?: return
        if (clauseCondition.isEmpty()) return
        // Nested clauses are ANDed, e.g. parent "DOMAIN,a.com" and clause "NETWORK,udp" give
        // "AND,((DOMAIN,a.com),(NETWORK,udp))".
        val combinedCondition = if (parentCondition.isNullOrEmpty()) clauseCondition else "AND,(($parentCondition),($clauseCondition))"
        expanding.add(name)
        childEntries.forEachIndexed { index, rawEntry ->
            val childLine = (if (rawEntry is String) klImportSanitizedScalar(rawEntry) else stringValue(rawEntry))
                .trim()
            if (childLine.isEmpty() || childLine.startsWith("#")) return@forEachIndexed
            // Child positions read like "12.name[3]" so warnings point into the sub-rule.
            val childLineNumber = "$lineNumber.$name[$index]"
            val nested = mihomoTopLevelFields(childLine)
            if (nested.isNotEmpty() && nested[0].uppercase() == "SUB-RULE") {
                expandMihomoSubRuleReference(childLine, combinedCondition, subRules, providers, policyGroupMap, childLineNumber, rules, warnings, seen, depth + 1, expanding)
            } else {
                val converted = mihomoRuleLine(childLine, childLineNumber, policyGroupMap, providers, rules, warnings) ?: return@forEachIndexed
                val convertedFields = mihomoTopLevelFields(converted)
                if (convertedFields.size < 2) return@forEachIndexed
                val ruleType = convertedFields[0].uppercase()
                val payload: String?
                val flags: String?
                if (ruleType == "FINAL") {
                    payload = convertedFields[1]
                    flags = null
                } else if (convertedFields.size >= 3) {
                    // The third field is taken as the policy and the rest become the extra
                    // condition, e.g. "DOMAIN,x.com,Proxy,no-resolve" gives policy "Proxy" and
                    // condition "DOMAIN,x.com,no-resolve".
                    payload = convertedFields[2].trim()
                    flags = convertedFields.filterIndexed { payloadIndex, _ -> payloadIndex != 2 }.joinToString(",")
                } else {
                    payload = null
                    flags = null
                }
                if (payload.isNullOrEmpty()) {
                    addWarning(rules, warnings, childLineNumber, "mihomo SUB-RULE entry has no policy and was skipped")
                    return@forEachIndexed
                }
                val finalConverted = if (flags.isNullOrEmpty()) "$combinedCondition,$payload" else "AND,(($combinedCondition),($flags)),$payload"
                appendRuleLine(finalConverted, seen, childLineNumber, rules, warnings)
            }
        }
        expanding.remove(name)
    }

    private fun extractArrayRules(
        payload: JsonElement?,
        rules: MutableList<String>,
        value: String,
        listName: String,
        line: String,
        warnings: MutableList<String>,
        seen: MutableList<String>,
        invert: Boolean,
        policy: () -> String = { "" }
    ) {
        for (item in values(payload)) {
            // Inverted lists cannot be expressed, so every item is skipped with its own warning.
            if (invert) {
                addWarning(warnings, seen, line, "rule-level invert is not supported by KLNEKit; $listName rule for $item skipped")
                continue
            }
            // The policy text is appended straight after value with no separator, so the lambda
            // must supply its own leading comma; the default adds nothing.
            val resolvedPolicy = policy()
            rules.add("$listName,$item,$value$resolvedPolicy")
        }
    }

    private fun extractMixedRules(
        payload: JsonElement?,
        rules: MutableList<String>,
        suffix: String,
        prefix: String
    ) {
        for (item in values(payload)) {
            rules.add("$prefix,$item,$suffix")
        }
    }

    private fun finalize(
        candidate: String,
        rules: MutableList<String>,
        emptyBuilds: MutableList<String>,
        errors: MutableList<String>,
        source: KLConfigImportFormat
    ): KLConfigImportResult {
        // Parsing is attempted only when no earlier errors exist and the text is non-blank;
        // otherwise the inputs are returned unchanged with no configuration.
        if (errors.isEmpty() && !candidate.isBlank()) {
            // Works on copies, so the caller's rules and emptyBuilds lists never receive the notes
            // added below.
            val convertedRules = rules.toMutableList()
            val convertedEmptyBuilds = emptyBuilds.toMutableList()
            var best = candidate
            var configuration = try {
                KLConfiguration(content = best)
            } catch (exception: Exception) {
                errors.add("Failed to parse converted config: ${exception.message}")
                return KLConfigImportResult(null, candidate, convertedRules, convertedEmptyBuilds, errors, source)
            }
            // Re-parses up to 8 times, commenting out the lines the parser rejects.
            var pass = 0
            while (pass < 8 && configuration.errorLines.isNotEmpty()) {
                pass++
                val dropped = LinkedHashSet<String>()
                for (errorLine in configuration.errorLines) {
                    val text = errorLine.oriString.trim()
                    if (text.isEmpty()) continue
                    // Advisory errors keep their line and are noted once per distinct message, so
                    // repeated passes do not duplicate them.
                    if (errorLine.errorIsAdvisory) {
                        val error = errorLine.error ?: "unresolved reference"
                        val message = "converted: $error \u2014 '$text'"
                        if (!convertedRules.contains(message)) {
                            convertedRules.add(message)
                            convertedEmptyBuilds.add("converted")
                        }
                        continue
                    }
                    dropped.add(text)
                    val reason = errorLine.error?.takeIf { it.isNotEmpty() }?.let { " ($it)" } ?: ""
                    convertedRules.add("converted: dropped unusable line '$text'$reason")
                    convertedEmptyBuilds.add("converted")
                }
                // Only advisory errors remain, so another pass would change nothing.
                if (dropped.isEmpty()) break
                var changed = false
                // Matching is by trimmed text, so every line with the same text as a rejected one
                // is commented out, not just the reported line.
                val updatedLines = best.split("\n").map { rawLine ->
                    val trimmed = rawLine.trim()
                    if (trimmed.isNotEmpty() && dropped.contains(trimmed)) {
                        changed = true
                        "# KL-CONVERT-DROPPED: $trimmed"
                    } else {
                        rawLine
                    }
                }
                // No line matched, so re-parsing would give the same errors and the loop would
                // only spin.
                if (!changed) break
                best = updatedLines.joinToString("\n")
                configuration = try {
                    KLConfiguration(content = best)
                } catch (exception: Exception) {
                    errors.add("Failed to parse converted config: ${exception.message}")
                    return KLConfigImportResult(null, best, convertedRules, convertedEmptyBuilds, errors, source)
                }
            }
            // Errors still blocking after the passes make the result carry no configuration, but
            // the partly commented text is still returned.
            val blockingErrors = configuration.errorLines
                .filter { !it.errorIsAdvisory }
                .map { errorLine ->
                    val text = errorLine.oriString.trim()
                    val error = errorLine.error
                    if (!error.isNullOrEmpty()) "${errorLine.error}: $text" else text
                }
            if (blockingErrors.isNotEmpty()) {
                errors.addAll(blockingErrors)
                return KLConfigImportResult(null, best, convertedRules, convertedEmptyBuilds, errors, source)
            }
            return KLConfigImportResult(configuration, best, convertedRules, convertedEmptyBuilds, errors, source)
        }

        return KLConfigImportResult(null, candidate, rules, emptyBuilds, errors, source)
    }

}
