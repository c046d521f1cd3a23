package com.CalreZa.KLNEKit.Configurations.Import

import com.CalreZa.KLNEKit.Manager.KLRuleSetManager
import com.CalreZa.KLNEKit.Utils.KLGEOIP
import java.util.Locale
import mc.o_2
import mc.r_2

class KLConfigImporter {

    /**
     * Trims each entry and drops blank ones, keeping order.
     */
    private fun stringListValue(o: Any?): List<String> {
        val iterable = values(o)
        val trimmed = ArrayList<String>()
        val iterator = iterable.iterator()
        while (iterator.hasNext()) {
            trimmed.add(iterator.next().trim())
        }
        val nonEmpty = ArrayList<String>()
        val iterator2 = trimmed.iterator()
        while (iterator2.hasNext()) {
            val next = iterator2.next()
            if (next.length > 0) {
                nonEmpty.add(next)
            }
        }
        return nonEmpty
    }

    /**
     * Returns the first brace-wrapped token of 1 to 40 characters with no quote, brace, colon,
     * comma or newline inside. Digit-only tokens are skipped, so in "a{3}{name}" the result is
     * "{name}". Returns null when no token qualifies.
     */
    private fun templatePlaceholder(s: String): String? {
        if (s.length == 0 || !s.contains('{')) {
            return null
        }
        val matches = Regex("\\{[^\"{}:,\\n]{1,40}\\}").findAll(s)
        val iterator = matches.iterator()
        while (iterator.hasNext()) {
            val result = iterator.next()
            val value = result.value.substring(1, result.value.length - 1)
            var digitsOnly = true
            var index = 0
            while (true) {
                if (index >= value.length) {
                    break
                }
                if (!Character.isDigit(value[index])) {
                    digitsOnly = false
                    break
                }
                index++
            }
            if (!digitsOnly) {
                return result.value
            }
        }
        return null
    }

    private fun textFormURL(url: String, oldHost: String, newHost: String): String? {
        if (url.length == 0) {
            return null
        }
        val lower = url.lowercase(Locale.ROOT)
        if (!lower.startsWith("http://", false) && !lower.startsWith("https://", false)) {
            return null
        }
        val queryIndex = url.indexOfFirst { it == '?' || it == '#' }
        val path = if (queryIndex >= 0) url.substring(0, queryIndex) else url
        val query = if (queryIndex >= 0) url.substring(queryIndex) else ""
        if (!path.lowercase(Locale.ROOT).endsWith(
                oldHost.lowercase(Locale.ROOT),
                false
            )
        ) {
            return null
        }
        val prefix = path.dropLast(oldHost.length)
        return prefix + newHost + query
    }

    /**
     * Follows the same rules as textFormURL.
     */
    private fun textFormURLForBinaryURL(url: String, oldHost: String, newHost: String): String? {
        if (url.length == 0) {
            return null
        }
        val lower = url.lowercase(Locale.ROOT)
        if (!lower.startsWith("http://", false) && !lower.startsWith("https://", false)) {
            return null
        }
        val queryIndex = url.indexOfFirst { it == '?' || it == '#' }
        val path = if (queryIndex >= 0) url.substring(0, queryIndex) else url
        val query = if (queryIndex >= 0) url.substring(queryIndex) else ""
        if (!path.lowercase(Locale.ROOT).endsWith(
                oldHost.lowercase(Locale.ROOT),
                false
            )
        ) {
            return null
        }
        val prefix = path.substring(0, path.length - oldHost.length)
        return prefix + newHost + query
    }

    private fun truthy(o: Any?): Boolean {
        if (o == null) {
            return false
        }
        if (o is Boolean) {
            return o
        }
        if (o is Number) {
            // The value is truncated first, so 0.5 counts as false.
            return o.toInt() != 0
        }
        return if (o is o_2) {
            truthy(stringValue(o))
        } else {
            // The string check ignores case; anything outside this set is false.
            val set = setOf("true", "yes", "1")
            set.contains(o.toString().lowercase(Locale.ROOT))
        }
    }

    private fun wireGuardSelfAddresses(addresses: List<String>): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        for (item in addresses) {
            val address = item.trim()
            val host = address.substringBefore('/', address)
            if (host.length == 0) {
                continue
            }
            val family = if (host.contains(':')) "v6" else "v4"
            if (!result.containsKey(family)) {
                result[family] = host
            }
        }
        return result
    }

    internal fun contentIsWireGuardConf(content: String): Boolean {
        // These substring checks reject most input before the sections are parsed.
        if (!content.contains("[Interface]", true)) return false
        if (!content.contains("[Peer]", true)) return false
        val sections = wireGuardConfSections(content)
        var hasPrivateKey = false
        var hasPeerKey = false
        for (item in sections) {
            val sectionName = item.component1()
            val fields = item.component2()
            // Lookups use lowercase section and key names.
            if (sectionName == "interface") {
                if (!(fields["privatekey"] as CharSequence?).isNullOrEmpty()) hasPrivateKey = true
            }
            if (sectionName == "peer") {
                if (!(fields["publickey"] as CharSequence?).isNullOrEmpty()) hasPeerKey = true
            }
        }
        return hasPrivateKey && hasPeerKey
    }

    // --------------------------------------------------------------------
    // Rule rewriting
    // --------------------------------------------------------------------

    // Binary rule sets are only rewritten outside the Android runtime.
    internal fun binaryRuleSetRewriteAllowed(): Boolean = !KLRuleSetManager.isAndroidRuntime()

    // --------------------------------------------------------------------
    // Clash YAML import
    // --------------------------------------------------------------------

    internal fun convertClashProxy(
        proxy: Map<String, Any>,
        unsupported: MutableList<String>,
        renamedNodes: MutableList<String>?,
        sourcePath: String
    ): String? {
        val notes = mutableListOf<String>()
        val line = KLProviderPayloadConverter.proxyLineForMihomoProxy(proxy, sourcePath, notes)
        // Every note goes to renamedNodes, including the ones also reported below.
        renamedNodes?.addAll(notes)
        if (line == null) {
            val type = stringValue(proxy["type"]).lowercase(Locale.ROOT)
            val name = stringValue(proxy["name"])
            unsupported.add(
                if (notes.isEmpty()) "Unknown Clash proxy type '$type' for $name" else notes.last()
            )
            return null
        }
        for (note in notes) {
            // A proxy can convert while losing some fields. Those notes are surfaced as
            // unsupported too.
            if (note.contains("was dropped")) unsupported.add(note)
        }
        return "[Proxy]\n$line"
    }

    internal fun convertClashRule(
        rule: String,
        unsupported: MutableList<String>,
        ruleSets: MutableMap<String, String>?,
        nameMap: Map<String, String>
    ): String? {
        val parts = rule.split(",").map { it.trim() }
        if (parts.size < 2) return null

        val type = parts[0].uppercase(Locale.ROOT)

        // Compound rules keep their nested conditions as written; only the trailing
        // policy is resolved.
        when (type) {
            "AND", "OR", "NOT" -> {
                // A plain comma split would break nested conditions, so only top-level fields are
                // taken. The original text is returned untouched when the policy resolves to
                // itself.
                val fields = mihomoTopLevelFields(rule)
                val policy = fields.last()
                val mapped = if (fields.size >= 3) resolvedPolicyReference(policy, nameMap) else policy
                if (mapped == policy) return "[Rule]\n$rule"
                return "[Rule]\n" + (fields.dropLast(1) + mapped).joinToString(",")
            }
        }

        // GEOSITE codes and GEOIP codes without a built-in equivalent become rule sets
        // from meta-rules-dat; private and LAN addresses map to the LAN rule set.
        if (type == "GEOSITE" || type == "GEOIP") {
            val code = parts.getOrNull(1) ?: ""
            val urlPath = if (type == "GEOSITE") {
                "geosite"
            } else {
                "geoip"
            }
            val isCountryVariant = type != "GEOSITE"
            val needsRuleSet = !isCountryVariant || !KLGEOIP.supportCountryCode(code.uppercase())
            val lowerCode = code.lowercase()
            // Outside the Android runtime every GEOSITE code and every GEOIP code unknown to
            // KLGEOIP becomes a rule set. On Android only the private and lan codes pass; the rest
            // are dropped. When no rule set is needed, or the code is empty, the rule takes the
            // generic path below.
            if (!needsRuleSet || binaryRuleSetRewriteAllowed() || lowerCode == "private" || lowerCode == "lan") {
                if (needsRuleSet && code.isNotEmpty()) {
                    val mapped = parts.toMutableList()
                    val lowerCodeName = code.lowercase()
                    if (isCountryVariant && (lowerCodeName == "private" || lowerCodeName == "lan")) {
                        mapped[0] = "RULE-SET"
                        mapped[1] = "LAN"
                        // GEOIP private or lan becomes "RULE-SET,LAN,<policy>". The recursion then
                        // runs the generic path, because RULE-SET is not a geo type.
                        return convertClashRule(mapped.joinToString(","), unsupported, ruleSets, nameMap)
                    }
                    // A null map means the rule lives inside a rule-set payload, where no new rule
                    // set can be declared.
                    if (ruleSets == null) {
                        unsupported.add(
                            "$type,$code cannot be expanded inside a rule-set payload and was skipped"
                        )
                        return null
                    }
                    val name = "$urlPath-${code.lowercase()}"
                    val category = if (type == "GEOSITE") "domain" else "ipcidr"
                    // Each rule set is declared once per name, and its warning is added only that
                    // first time. For example, GEOSITE,CN yields "geosite-cn".
                    if (ruleSets[name] == null) {
                        ruleSets[name] = "$name = type=http, behavior=$category, " + "format=mihomo-yaml, interval=86400, " +
                            "url=https://raw.githubusercontent.com/MetaCubeX/meta-rules-dat/meta/geo/" +
                            "$urlPath/${code.lowercase()}.yaml"
                        unsupported.add(
                            "$type,$code has no built-in equivalent; it became the rule set '$name' " +
                                "fetched from https://raw.githubusercontent.com/MetaCubeX/meta-rules-dat/meta/geo"
                        )
                    }
                    mapped[0] = "RULE-SET"
                    mapped[1] = name
                    return convertClashRule(mapped.joinToString(","), unsupported, ruleSets, nameMap)
                }
            } else {
                unsupported.add(
                    "$type,$code needs a geo rule set larger than this platform may convert; " +
                        "the rule was dropped (convert the profile on a desktop to keep it)"
                )
                return null
            }
        }
        if (type in CLASH_UNSUPPORTED_RULE_TYPES) {
            unsupported.add("mihomo rule type $type has no KLNEKit equivalent and was skipped")
            return null
        }
        val mapped = parts.toMutableList()
        mapped[0] = CLASH_RULE_RENAMES[type] ?: type

        if (mapped[0] == "FINAL") {
            // Everything after the first comma is kept as the target, extra fields included, so
            // "MATCH,Proxy,x" keeps "Proxy,x".
            val policy = rule.indexOf(',')
            if (policy >= 0) {
                val target = rule.substring(policy + 1)
                if (target.isNotEmpty()) {
                    return "[Rule]\nFINAL," + resolvedPolicyReference(target, nameMap)
                }
            }
            return null
        }

        if (mapped.size >= 3) {
            val policy = resolvedPolicyReference(mapped[2].trim(), nameMap)
            // REJECT-TINYGIF and REJECT-DROP are normalised to upper case. COMPATIBLE and PASS
            // cause the whole rule to be skipped.
            when (policy.uppercase()) {
                "REJECT-TINYGIF", "REJECT-DROP" -> mapped[2] = policy.uppercase()
                "COMPATIBLE", "PASS" -> {
                    unsupported.add("mihomo policy '${mapped[2].trim()}' has no KLNEKit equivalent; the rule was skipped")
                    return null
                }
                else -> mapped[2] = policy
            }
        }
        // Modifiers sit from the fourth field on. Any "src" modifier, in any case, drops the rule.
        if (mapped.drop(3).any { it.trim().equals("src", ignoreCase = true) }) {
            unsupported.add("the mihomo 'src' rule modifier is not supported; the rule was skipped")
            return null
        }
        return "[Rule]\n" + mapped.joinToString(",")
    }

    /**
     * Passes a fresh list as the second argument and labels the source "outbounds[0]".
     */
    internal fun convertSingBoxOutbound(
        outbound: r_2,
        unsupported: MutableList<String>
    ): String? =
        convertSingBoxOutbound(outbound, mutableListOf(), unsupported, "outbounds[0]")

    fun importConfig(input: String, format: KLConfigImportFormat): KLConfigImportResult {
        val warnings = mutableListOf<String>()
        val unsupported = mutableListOf<String>()
        val unsafe = mutableListOf<String>()
        return try {
            when (format) {
                KLConfigImportFormat.NATIVE -> importNative(input, warnings, unsupported, unsafe)
                KLConfigImportFormat.CLASH_YAML -> importClashYaml(input, warnings, unsupported, unsafe)
                KLConfigImportFormat.SINGBOX_JSON -> importSingBoxJson(input, warnings, unsupported, unsafe)
                KLConfigImportFormat.WIREGUARD_CONF -> importWireGuardConf(input, null, warnings, unsupported, unsafe)
            }
        } catch (e: Exception) {
            unsafe.add(e.javaClass.simpleName + ": " + e.message)
            KLConfigImportResult(null, null, warnings, unsupported, unsafe, format)
        }
    }
}
