package com.CalreZa.KLNEKit.Configurations.Import

import com.CalreZa.KLNEKit.Configurations.kLPolicyQuotedName
import mc.JsonArray
import mc.JsonElement
import mc.JsonNull
import mc.JsonObject
import mc.JsonPrimitive

object KLConfigImporter {
    /**
     * Makes a name usable as a bracketed section header by removing whitespace and brackets; an
     * empty result becomes "wg". A clash gets a counter, so "my wg" seen twice gives "mywg" then
     * "mywg-2". Each chosen name is added to taken.
     */
    private fun sbWireGuardSectionName(name: String, taken: MutableSet<String>): String {
        var base = name.filterNot { it.isWhitespace() || it == '[' || it == ']' }
        if (base.isEmpty()) base = "wg"
        var candidate = base
        var counter = 2
        while (candidate in taken) {
            candidate = "$base-$counter"
            counter++
        }
        taken.add(candidate)
        return candidate
    }

    /** Maps a sing-box DNS server to a KLNEKit DNS key and its value, or null when it has no usable transport. */
    private fun singBoxDNSGeneralKey(value: JsonElement?): Pair<String, String>? {
        val address: String
        if (value is JsonObject) {
            val settings = value.asJsonObject
            val dnsType = string(settings, "type").lowercase()
            val server = string(settings, "server")
            val dohPath = string(settings, "path")
            val port = string(settings, "server_port")
            // Without both a type and a server, the older single "address" field is read instead.
            if (dnsType.isEmpty() || server.isEmpty()) {
                address = string(settings, "address")
            } else {
                var dns = server
                // The port is appended only when it parses as a positive integer; "0" or
                // non-numeric text is ignored.
                if ((port.toIntOrNull() ?: 0) > 0) {
                    dns = "$server:$port"
                }
                return when (dnsType) {
                    "tls" -> Pair("dot", dns)
                    "https", "h3" -> {
                        val path = if (dohPath.isEmpty()) "/dns-query" else dohPath
                        Pair(if (dnsType == "h3") "doh3" else "doh", "https://$dns$path")
                    }
                    "quic" -> Pair("doq", dns)
                    "udp", "tcp" -> Pair("dns-server", dns)
                    else -> null
                }
            }
        } else {
            address = stringValue(value)
        }
        if (address.isEmpty()) return null
        if (address.startsWith("https://")) return Pair("doh", address)
        if (address.startsWith("h3://")) return Pair("doh3", "https://${address.substring(5)}")
        if (address.startsWith("tls://")) return Pair("dot", address.substring(6))
        if (address.startsWith("quic://")) return Pair("doq", address.substring(7))
        if (address.startsWith("udp://")) return Pair("dns-server", address.substring(6))
        if (address.startsWith("tcp://")) return Pair("dns-server", address.substring(6))
        // These forms carry no server address to configure, so they yield null.
        if (address == "local" || address.startsWith("dhcp://") || address.startsWith("rcode://") || address == "fakeip") return null
        // An address with no recognised scheme is treated as a plain DNS server.
        return Pair("dns-server", address)
    }

    /** Converts a sing-box duration (a plain number or e.g. "1h30m") to whole seconds; null when unusable. */
    private fun singBoxDurationSeconds(value: Any?): String? {
        if (value == null || (value as? JsonElement) is JsonNull) return null
        val lower = stringValue(value).lowercase()
        val text = lower.trim()
        if (text.isEmpty()) return null
        // A bare number is taken as seconds and rounded; a value of zero or below yields null.
        val digitsAndDots = text.all { it.isDigit() || it == '.' }
        if (digitsAndDots) {
            val n = text.toDoubleOrNull()
            return if (n != null && n > 0) Math.round(n).toString() else null
        }
        var total = 0.0
        var index = 0
        var parsed = false
        // Each segment is a number plus an optional unit, so "1h30m" gives 3600 + 1800 = 5400. A
        // unit-less segment counts as seconds. A segment without leading digits or with an unknown
        // unit makes the whole value null.
        while (index < text.length) {
            val start = index
            while (index < text.length && (text[index].isDigit() || text[index] == '.')) index++
            if (index == start) return null
            val n = text.substring(start, index).toDoubleOrNull() ?: return null
            val unitStart = index
            while (index < text.length && text[index].isLetter()) index++
            val multiplier = when (text.substring(unitStart, index)) {
                "ms" -> 0.001
                "s", "" -> 1.0
                "m" -> 60.0
                "h" -> 3600.0
                "d" -> 86400.0
                else -> return null
            }
            total += n * multiplier
            parsed = true
        }
        if (!parsed || total <= 0) return null
        return Math.round(total).toString()
    }

    private fun singBoxGroupLine(
        settings: JsonObject,
        location: String,
        warnings: MutableList<String>,
        notes: MutableList<String>,
        map: Map<String, String> = emptyMap()
    ): String? {
        val type = stringValue(string(settings, "type")).lowercase()
        val tag = resolvedPolicyReference(string(settings, "tag"), map)
        val outbounds = array(settings, "outbounds")
        if (tag.isEmpty() || outbounds == null || outbounds.isEmpty()) {
            addWarning(warnings, notes, location, "selector/urltest requires tag and a non-empty outbounds list")
            return null
        }
        // Every type other than "selector" becomes url-test.
        val parts = mutableListOf(if (type == "selector") "select" else "url-test")
        outbounds.forEach {
            val outbound = stringValue(it)
            if (outbound.isNotEmpty()) parts.add(resolvedPolicyReference(outbound, map))
        }
        if (type == "urltest") {
            val url = stringValue(string(settings, "url")).let { if (it.isEmpty()) "http://www.gstatic.com/generate_204" else it }
            parts.add("url=$url")
            singBoxDurationSeconds(settings["interval"])?.takeIf { it.isNotEmpty() }?.let { parts.add("interval=$it") }
            stringValue(string(settings, "tolerance")).takeIf { it.isNotEmpty() }?.let { parts.add("tolerance=$it") }
        } else {
            val defaultTag = resolvedPolicyReference(string(settings, "default"), map)
            if (defaultTag.isNotEmpty()) {
                // The index is counted among the members, after the group type entry.
                val defaultIndex = parts.indexOf(defaultTag)
                // A default tag that is not one of the members is left out.
                if (defaultIndex >= 1) parts.add("default=${defaultIndex - 1}")
            }
        }
        return "$tag = ${parts.joinToString(", ")}"
    }

    private fun singBoxLogicalExpression(
        conditions: List<KLProviderPayloadConverter.SingBoxRuleCondition>,
        onWarning: (String) -> Unit
    ): String? {
        val terms = mutableListOf<String>()
        for (condition in conditions) {
            // A single condition that cannot be embedded drops the whole expression, not just that
            // term.
            val unsafeKey = condition.unsafeKey
            if (unsafeKey != null) {
                onWarning("$unsafeKey value '${condition.unsafeValue}' cannot be embedded in a combined (AND/OR/NOT) rule; the whole rule was dropped")
                return null
            }
            // The alternatives of one condition are OR'ed; the conditions are then AND'ed
            // together.
            terms.add(singBoxLogicalJoin(condition.alternatives, "OR"))
        }
        return singBoxLogicalJoin(terms, "AND")
    }

    private fun singBoxLogicalExpressionForRule(
        settings: JsonObject,
        location: String,
        warnings: MutableList<String>,
        notes: MutableList<String>,
        droppedProviderTags: Set<String>,
        depth: Int
    ): String? {
        // Depth counts nested logical levels from the caller; anything past depth 2 is dropped.
        if (depth > 2) {
            addWarning(warnings, notes, location, "logical rule nests deeper than KLNEKit can express and was dropped")
            return null
        }
        // Invert wraps the finished expression in NOT, whichever branch built it.
        val invert = truthy(settings["invert"])
        val expression: String?
        val type = string(settings, "type").lowercase()
        if (type == "logical") {
            val mode = string(settings, "mode").lowercase()
            val operatorName = when (mode) { "and" -> "AND"; "or" -> "OR"; else -> null }
            val rules = array(settings, "rules")
            if (operatorName == null || rules == null || rules.isEmpty()) {
                addWarning(warnings, notes, location, "logical rule requires mode and/or and a non-empty rules list; it was dropped")
                return null
            }
            val terms = mutableListOf<String>()
            for ((index, element) in rules.withIndex()) {
                val childLocation = "$location.rules[$index]"
                val child = element as? JsonObject ?: run {
                    addWarning(warnings, notes, childLocation, "logical sub-rule is not a mapping; the whole logical rule was dropped")
                    return null
                }
                // A failing sub-rule has already warned and returns null, which drops the whole
                // logical rule.
                terms.add(singBoxLogicalExpressionForRule(child, childLocation, warnings, notes, droppedProviderTags, depth + 1) ?: return null)
            }
            expression = singBoxLogicalJoin(terms, operatorName)
        } else {
            val sets = mutableListOf<String>()
            val ruleSetKey = settings["rule_set"]
            val ruleSets: List<String> = when {
                ruleSetKey == null || ruleSetKey is JsonNull -> emptyList()
                ruleSetKey is JsonPrimitive -> listOf(ruleSetKey.asString)
                // Array entries that are not primitives are skipped.
                ruleSetKey is JsonArray -> ruleSetKey.asJsonArray.mapNotNull { (it as? JsonPrimitive)?.asString }
                else -> emptyList()
            }
            for (tag in ruleSets) {
                if (tag.isEmpty()) continue
                // A sub-rule that names a set that failed to import is dropped, so no rule refers
                // to a missing provider.
                if (tag in droppedProviderTags) {
                    addWarning(warnings, notes, location, "the rule naming rule_set '$tag' was dropped because that set could not be imported")
                    return null
                }
                sets.add("RULE-SET,$tag")
            }
            var nested = KLProviderPayloadConverter.singBoxConditionsForRule(
                settings, singBoxRouteNonMatcherKeys + "rule_set", true
            ) { message -> addWarning(warnings, notes, location, message) } ?: return null
            if (sets.isNotEmpty()) {
                // All named sets form one condition, so they are OR'ed with each other.
                nested = nested + KLProviderPayloadConverter.SingBoxRuleCondition("rule_set", sets)
            }
            if (nested.isEmpty()) {
                addWarning(warnings, notes, location, "logical sub-rule has no matcher; the whole logical rule was dropped")
                return null
            }
            expression = singBoxLogicalExpression(nested) { message -> addWarning(warnings, notes, location, message) } ?: return null
        }
        return if (invert) "NOT,(($expression))" else expression
    }

    /**
     * A single term is returned unwrapped; ["A", "B"] with AND gives "AND,((A),(B))".
     */
    private fun singBoxLogicalJoin(terms: List<String>, operatorName: String): String =
        if (terms.size == 1) terms[0] else "$operatorName,(${terms.joinToString(",") { "($it)" }})"

    private fun singBoxRuleLineForAlternative(line: String, target: String): String =
        if (line.startsWith("IP-CIDR,") && line.endsWith(",no-resolve")) {
            // The target goes before the trailing no-resolve flag.
            "${line.dropLast(",no-resolve".length)},$target,no-resolve"
        } else {
            "$line,$target"
        }

    private fun singBoxRuleProviderLine(
        settings: JsonObject,
        location: String,
        warnings: MutableList<String>,
        notes: MutableList<String>,
        droppedProviderTags: MutableSet<String>,
        // When non-null, a remote provider is fetched through this policy.
        policy: String? = null
    ): String? {
        val tag = stringValue(string(settings, "tag"))
        if (tag.isEmpty()) { addWarning(warnings, notes, location, "rule_set requires a tag"); return null }
        val type = stringValue(string(settings, "type")).lowercase()
        var format = stringValue(string(settings, "format")).lowercase()
        if (format.isEmpty()) {
            // Without an explicit format, the extension decides, ignoring any query or fragment:
            // "geo.srs?x=1" counts as binary.
            val location0 = (if (type == "local") string(settings, "path") else string(settings, "url")).let(::stringValue).lowercase()
            format = if (location0.substringBefore('?').substringBefore('#').endsWith(".srs")) "binary" else "source"
        }
        // A binary remote set (.srs) is pointed at its source (.json) form when that rewrite is allowed.
        val actualPath: String?
        if (format == "binary") {
            // Only remote sets can be rewritten; a local binary set is always dropped.
            val sourceUrl = if (type == "remote" && binaryRuleSetRewriteAllowed())
                (textFormURL(stringValue(string(settings, "url")), ".srs", ".json")) else null
            if (sourceUrl.isNullOrEmpty()) {
                // Every failure path records the tag, because rules that name it are looked up
                // against this set and dropped.
                droppedProviderTags.add(tag)
                addWarning(warnings, notes, location, "rule_set '$tag' uses the binary .srs format, which KLNEKit cannot read; point it at the source (.json) form of the same set instead")
                return null
            }
            addWarning(warnings, notes, location, "rule_set '$tag' uses the binary .srs format, which KLNEKit cannot read; the provider was pointed at the source payload published beside it ($sourceUrl)")
            format = "source"
            actualPath = sourceUrl
        } else {
            actualPath = null
        }
        if (format != "source") {
            droppedProviderTags.add(tag)
            addWarning(warnings, notes, location, "rule_set '$tag' has unknown format '$format' and was skipped")
            return null
        }

        val parts = mutableListOf<String>()
        if (type == "remote") {
            val url = actualPath?.takeIf { it.isNotEmpty() } ?: stringValue(string(settings, "url"))
            if (url.isEmpty()) { droppedProviderTags.add(tag); addWarning(warnings, notes, location, "remote rule_set requires url"); return null }
            parts.add("type=http")
            parts.add("url=$url")
            // A missing or unusable update_interval falls back to 86400 seconds, one day.
            parts.add("interval=${singBoxDurationSeconds(settings["update_interval"]) ?: "86400"}")
            if (policy != null) parts.add("policy=${kLPolicyQuotedName(policy)}")
        } else if (type == "local") {
            val path = stringValue(string(settings, "path")); if (path.isEmpty()) { droppedProviderTags.add(tag); addWarning(warnings, notes, location, "local rule_set requires path"); return null }; parts.add("type=file"); parts.add("path=$path"); parts.add("interval=86400")
        } else { droppedProviderTags.add(tag); addWarning(warnings, notes, location, "rule_set type '$type' is not supported"); return null }
        // Every imported provider is declared as classical sing-box source, since source is the
        // only format accepted above.
        parts.add("behavior=classical")
        parts.add("format=sing-box-source")
        return "$tag = ${parts.joinToString(", ")}"
    }

    /** Reads a key of the mapping as text. */
    private fun string(settings: JsonObject, key: String): String = stringValue(settings[key])
}
