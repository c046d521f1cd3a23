/*
 * Converts WireGuard wg-quick files, Clash/mihomo YAML and sing-box JSON profiles into KLNEKit's
 * sectioned config text, and passes native text through unchanged. Each importer parses its source
 * and collects lines for each target section ([General], [Proxy], [ProxyGroup], [Rule Provider],
 * [Rule], [Host] and others). Along the way it records every dropped or reinterpreted setting as a
 * "key: message" warning, with the bare key in a parallel list. Policy names are sanitized first
 * and kept in a name map, so later references from groups, detours and rules resolve to the
 * renamed names. The rendered text, with warnings written as comments under the sections whose
 * prefix claims them, goes through finalize, which parses it with KLConfiguration and comments out
 * rejected lines before the result is returned.
 */
package com.CalreZa.KLNEKit.Configurations.Import

import com.google.gson.JsonParser
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.kLPolicyJoinedFields
import com.CalreZa.KLNEKit.Configurations.kLPolicyNormalizedFlow
import com.CalreZa.KLNEKit.Configurations.kLPolicyQuotedName
import com.CalreZa.KLNEKit.Configurations.kLPolicyQuotedValue
import com.CalreZa.KLNEKit.Configurations.kLPolicyTakeUnwritableValueNote
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLRuleSetManager
import com.CalreZa.KLNEKit.Utils.KLGEOIP
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.net.URI
import java.net.URLDecoder
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Holds only constant tables; every importer builds its own lists and maps per call, so separate
 * imports share no mutable state here apart from the log manager and the rule-set runtime check
 * they consult.
 */
object KLConfigImporter {
    private const val ECH_BASE64_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
    private const val GEO_RULE_SET_BASE_URL = "https://raw.githubusercontent.com/MetaCubeX/meta-rules-dat/meta/geo"
    /**
     * Checked as depth > 8 with a top-level SUB-RULE at depth 0, so nine levels of nesting expand
     * and a tenth level is skipped with a warning.
     */
    private const val MAXIMUM_SUB_RULE_DEPTH = 8
    /**
     * Applied by convertClashRule to the upper-cased rule type only. For example, "MATCH,Proxy"
     * becomes "FINAL,Proxy" and "DST-PORT,443,Proxy" becomes "DEST-PORT,443,Proxy". A type not
     * listed here is kept as written.
     */
    private val CLASH_RULE_RENAMES = mapOf("MATCH" to "FINAL", "DST-PORT" to "DEST-PORT", "SRC-IP-CIDR" to "SRC-IP", "PROCESS-NAME-WILDCARD" to "PROCESS-NAME", "PROCESS-PATH-WILDCARD" to "PROCESS-PATH")
    /**
     * convertClashRule refuses these types with a message after its GEOSITE/GEOIP handling and
     * before any renaming. Top-level and nested SUB-RULE lines are expanded by
     * expandMihomoSubRuleReference before conversion, so SUB-RULE only lands here when
     * convertClashRule is handed one directly.
     */
    private val CLASH_UNSUPPORTED_RULE_TYPES = setOf("IP-SUFFIX", "SRC-IP-SUFFIX", "SRC-GEOIP", "SRC-IP-ASN", "DSCP", "UID", "SUB-RULE", "PROCESS-PATH-REGEX", "IP-ACCEPT", "REMATCH-NAME")
    /**
     * Keys of a sing-box route rule that are actions or options rather than matchers.
     * singBoxConditionsForRule is told to ignore them, plus rule_set, which is handled separately,
     * when it builds the match conditions.
     */
    private val singBoxRouteNonMatcherKeys = setOf("type", "mode", "rules", "invert", "outbound", "action", "method", "no_drop", "override_address", "override_port", "network_strategy", "fallback_delay", "udp_disable_domain_unmapping", "udp_connect", "udp_timeout", "tls_fragment", "tls_fragment_fallback_delay", "tls_record_fragment", "rule_set_ip_cidr_match_source", "rule_set_ipcidr_match_source", "rule_set_ip_cidr_accept_empty")
    /**
     * Subset of the non-matcher keys that change how a routed connection behaves. A non-logical
     * rule carrying any of them with a non-null value still converts, but each key present is
     * reported as dropped.
     */
    private val singBoxRouteOptionKeysWorthANotice = listOf("override_address", "override_port", "tls_fragment", "tls_record_fragment", "tls_fragment_fallback_delay", "udp_timeout", "udp_connect", "udp_disable_domain_unmapping", "network_strategy", "fallback_delay", "rule_set_ip_cidr_match_source", "rule_set_ipcidr_match_source")
    /**
     * Pairs of (Clash DNS key, KLNEKit [General] key) for the dedicated direct and proxy-server
     * resolver pools; the list order fixes the order of the written lines.
     */
    private val MIHOMO_DNS_POOL_KEYS = listOf("direct-nameserver" to "direct-dns-server", "proxy-server-nameserver" to "proxy-dns-server")
    /**
     * Fragment options after "#" in a Clash nameserver entry that are dropped without a warning.
     * Any token starting with disable-qtype- is dropped in the same way.
     */
    private val MIHOMO_DNS_FRAGMENT_FLAGS = setOf("rules", "h3", "skip-cert-verify", "disable-ipv4", "disable-ipv6")

    /**
     * Public entry for a wg-quick file with an optional policy name. A null conf is read as empty
     * text, which then fails the required-field check. Any exception escaping the conversion
     * becomes an error entry "ExceptionClass: message" and a result without configuration, so
     * callers never see the throw.
     */
    fun importWireGuardConf(conf: String?, name: String?): KLConfigImportResult {
        val warnings = ArrayList<String>()
        val warningKeys = ArrayList<String>()
        val errors = ArrayList<String>()
        return try {
            importWireGuardConf(conf ?: "", name, warnings, warningKeys, errors)
        } catch (e: Exception) {
            errors.add(e.javaClass.simpleName + ": " + e.message)
            KLConfigImportResult(null, null, warnings, warningKeys, errors, KLConfigImportFormat.WIREGUARD_CONF)
        }
    }

    /**
     * Reads the first [Interface] and the first [Peer] (while counting all peers), validates the
     * key and endpoint fields, then writes a [Proxy] line pointing at a "[WireGuard <section>]" or
     * "[AmneziaWG <section>]" block and passes the text to finalize. Section and key names arrive
     * lowercased from wireGuardConfSections, which is why lookups use "privatekey", "allowedips"
     * and so on.
     */
    private fun importWireGuardConf(
        conf: String,
        name: String?,
        warnings: MutableList<String>,
        warningKeys: MutableList<String>,
        errors: MutableList<String>
    ): KLConfigImportResult {
        var peerCount = 0
        var interfaceSection: Map<String, String>? = null
        var peerSection: Map<String, String>? = null
        // A second [Interface] is neither merged nor reported; only the first one is read. Every
        // [Peer] is counted so the surplus can be reported, but only the first peer's values are
        // used.
        for ((sectionName, values) in wireGuardConfSections(conf)) {
            if (sectionName == "interface" && interfaceSection == null) {
                interfaceSection = values
                continue
            }
            if (sectionName == "peer") {
                peerCount++
                if (peerSection == null) {
                    peerSection = values
                }
            }
        }
        val interfaceValues: Map<String, String> = interfaceSection ?: emptyMap()
        val privateKey = interfaceValues["privatekey"] ?: ""
        val publicKey = peerSection?.get("publickey") ?: ""
        val endpoint = peerSection?.get("endpoint") ?: ""
        // The port is taken after the last colon so that an IPv6 literal keeps its inner colons:
        // "[v6]:51820" splits into host "[v6]" and port "51820", and the brackets are then
        // removed. colon > 0 also rejects an endpoint starting with ":", which would leave the
        // host empty.
        val colon = endpoint.lastIndexOf(':')
        var host: String
        val portText: String
        if (colon > 0) {
            host = endpoint.substring(0, colon)
            portText = endpoint.substring(colon + 1)
            // An IPv6 endpoint host is written in brackets
            if (host.length > 2 && host.startsWith("[") && host.endsWith("]")) {
                host = host.substring(1, host.length - 1)
            }
        } else {
            portText = ""
            host = ""
        }
        val port = portText.toIntOrNull() ?: 0
        // The round-trip test portText != port.toString() rejects ports that the integer parse
        // accepts but would rewrite, such as "051820" or "+51820". This matters because the port
        // text itself is copied into the output line unchanged.
        if (privateKey.isEmpty() || publicKey.isEmpty() || host.isEmpty() || port < 1 || port > 65535 || portText != port.toString()) {
            errors.add("WireGuard file: [Interface] PrivateKey and a [Peer] with PublicKey and Endpoint = host:port are required")
            return KLConfigImportResult(null, null, warnings, warningKeys, errors, KLConfigImportFormat.WIREGUARD_CONF)
        }
        // Only one peer can be expressed, so a file with three [Peer] sections reports 2 dropped.
        if (peerCount > 1) {
            addWarning(warnings, warningKeys, "Peer", "KLNEKit configures a single WireGuard peer; " + (peerCount - 1) + " extra peer(s) were dropped")
        }
        val amneziaLines = ArrayList<String>()
        for (key in KLProviderPayloadConverter.AMNEZIA_WG_KEYS) {
            val value = interfaceValues[key] ?: ""
            if (value.isNotEmpty()) {
                amneziaLines.add("$key = " + kLPolicyQuotedValue(value))
            }
        }
        val plainWireGuard = amneziaLines.isEmpty()
        // Parameters in the unsupported AmneziaWG list are only reported. They do not switch the
        // protocol, because they never reach amneziaLines.
        for (key in KLProviderPayloadConverter.AMNEZIA_WG_UNSUPPORTED_KEYS) {
            if (!interfaceValues[key].isNullOrEmpty()) {
                addWarning(warnings, warningKeys, "Interface.$key", "this AmneziaWG parameter is not supported by KLNEKit and was dropped")
            }
        }
        // The caller's name goes through sanitizedPolicyName with a fresh map, so only reserved
        // characters or a clash with a built-in name cause a rename here, never a duplicate. A
        // double quote is then stripped separately, and that rename is added to warnings directly,
        // without a key. An empty result falls back to "AmneziaWG" or "WireGuard".
        var policyName = name?.trim() ?: ""
        if (policyName.isNotEmpty()) {
            val sanitized = sanitizedPolicyName(policyName, LinkedHashMap<String, String>(), warnings)
            if (sanitized.contains('"')) {
                val unquoted = sanitized.replace("\"", "").trim()
                warnings.add("names: policy name '$policyName' contains a quote; renamed to '$unquoted'")
                policyName = unquoted
            } else {
                policyName = sanitized
            }
        }
        if (policyName.isEmpty()) {
            policyName = if (!plainWireGuard) "AmneziaWG" else "WireGuard"
        }
        // The section name is the policy name without whitespace or brackets, e.g. "My VPN" gives
        // "MyVPN". With a fresh taken-set no numeric suffix is ever added here.
        val sectionName = sbWireGuardSectionName(policyName, LinkedHashSet())
        val lines = arrayListOf("server = $host", "port = $portText", "private-key = $privateKey", "peer-public-key = $publicKey")
        val addressText = interfaceValues["address"]
        // Only the first IPv4 and the first IPv6 address from the comma-separated Address list are
        // kept, each with its prefix length cut off.
        val selfAddresses = wireGuardSelfAddresses((addressText ?: "").split(","))
        selfAddresses["v4"]?.let { lines.add("self-ip = $it") }
        selfAddresses["v6"]?.let { lines.add("self-ip-v6 = $it") }
        peerSection?.get("presharedkey")?.takeIf { it.isNotEmpty() }?.let { lines.add("preshared-key = $it") }
        // leadingInteger reads the leading digits, so a keepalive of "25" or "25s" gives 25. Zero,
        // negative or non-numeric values write no line.
        leadingInteger(peerSection?.get("persistentkeepalive")).takeIf { it > 0L }?.let { lines.add("keepalive = $it") }
        leadingInteger(interfaceValues["mtu"]).takeIf { it > 0L }?.let { lines.add("wg-mtu = $it") }
        // AllowedIPs may already hold several lines' values joined with ", " by
        // wireGuardConfSections. Splitting and rejoining normalizes the spacing and removes empty
        // members.
        val allowedIPs = (peerSection?.get("allowedips") ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (allowedIPs.isNotEmpty()) {
            lines.add("allowed-ips = " + allowedIPs.joinToString(", "))
        }
        lines.addAll(amneziaLines)
        if (!interfaceValues["dns"].isNullOrEmpty()) {
            addWarning(warnings, warningKeys, "Interface.DNS", "a tunnel's own DNS servers are not applied by KLNEKit; set dns-server in [General] if they are needed")
        }
        // wg-quick host-side settings (listen port, routing table, firewall mark, saved config and
        // the up/down hooks) are reported one by one and not carried over.
        for (key in listOf("listenport", "table", "fwmark", "saveconfig", "preup", "postup", "predown", "postdown")) {
            if (!interfaceValues[key].isNullOrEmpty()) {
                addWarning(warnings, warningKeys, "Interface.$key", "this wg-quick setting has no counterpart in a policy and was dropped")
            }
        }
        val builder = StringBuilder()
        val protocol = if (!plainWireGuard) "amneziawg" else "wireguard"
        // The [Proxy] section is written without warnings. The protocol block after it uses prefix
        // "", which matches every warning, so all WireGuard warnings appear as comments under that
        // block.
        appendSection(builder, "Proxy", listOf("$policyName = $protocol, section-name=$sectionName"), emptyList(), "")
        appendSection(builder, (if (!plainWireGuard) "AmneziaWG" else "WireGuard") + " " + sectionName, lines, warnings, "")
        // finalize validates the text with KLConfiguration. The warnings list serves as the
        // result's messages and warningKeys as their keys.
        return finalize(builder.toString(), warnings, warningKeys, errors, KLConfigImportFormat.WIREGUARD_CONF)
    }

    /**
     * Scalar text of a YAML or JSON value. Strings pass through klImportSanitizedScalar, JSON
     * elements go through the JsonElement overload, and lists or maps become "" so that a
     * structured value never turns into its toString() form. null gives "".
     */
    private fun stringValue(value: Any?): String {
        return value?.let {
            when (it) {
                is String -> it.klImportSanitizedScalar()
                is JsonElement -> stringValue(it)
                is Collection<*>, is Map<*, *> -> ""
                else -> it.toString().klImportSanitizedScalar()
            }
        }.orEmpty()
    }

    /**
     * Normalizes a scalar-or-list field to a list of non-empty strings. null gives an empty list,
     * a list maps each element through stringValue, and a single scalar becomes a one-element
     * list. A nested list or map element turns into "" and is filtered out.
     */
    private fun values(value: Any?): List<String> {
        return when (value) {
            null -> emptyList()
            is List<*> -> value.map(::stringValue).filter { it.isNotEmpty() }
            is JsonElement -> values(value)
            else -> listOf(stringValue(value)).filter { it.isNotEmpty() }
        }
    }

    /**
     * JSON counterpart of values. JsonNull counts as absent, an array maps its elements (objects
     * and nested arrays vanish because stringValue gives ""), and a primitive becomes a
     * one-element list. An object yields an empty list.
     */
    private fun values(value: JsonElement?): List<String> {
        return when (value) {
            null, is JsonNull -> emptyList()
            is JsonArray -> value.asJsonArray.map(::stringValue).filter { it.isNotEmpty() }
            else -> listOf(stringValue(value)).filter { it.isNotEmpty() }
        }
    }

    /**
     * Only a JsonPrimitive has text. Numbers and booleans come back in their string form (true as
     * "true", 25 as "25"), while objects, arrays and JsonNull give "".
     */
    private fun stringValue(value: JsonElement?): String {
        return (value as? JsonPrimitive)?.asString?.klImportSanitizedScalar().orEmpty()
    }

    /**
     * Appends "target=value" only when the source key has a non-empty scalar value; absent, empty
     * or structured values add nothing.
     */
    private fun addOption(source: Map<String, Any?>, options: MutableList<String>, key: String, target: String) {
        stringValue(source[key]).takeIf(String::isNotEmpty)?.let { options += "$target=$it" }
    }

    private fun addOption(source: JsonObject, options: MutableList<String>, key: String, target: String) {
        string(source, key).takeIf(String::isNotEmpty)?.let { options += "$target=$it" }
    }

    /**
     * Adds the catch-all "hijack-dns = *:53" when a dns outbound or proxy, or a hijack-dns rule,
     * asked for it. It is skipped when a hijack-dns line already exists, such as one converted
     * from a TUN dns-hijack list; that check ignores case at the line start.
     */
    private fun addDNSHijackIfWanted(wanted: Boolean, lines: MutableList<String>) {
        if (!wanted) return
        if (lines.any { it.lowercase(Locale.ROOT).startsWith("hijack-dns") }) return
        lines.add("hijack-dns = *:53")
    }

    /**
     * Runs templatePlaceholder over the whole source text. Only the first placeholder found is
     * named, and one warning under the key "template" covers the file.
     */
    private fun addTemplatePlaceholderWarning(name: String, warnings: MutableList<String>, warningKeys: MutableList<String>) {
        val placeholder = templatePlaceholder(name) ?: return
        addWarning(
            warnings,
            warningKeys,
            "template",
            "'" + placeholder + "' is a subscription generator's placeholder, not a policy name: this file is a template that has to be filled in before it can be imported, and every reference to a placeholder is reported below as undefined"
        )
    }

    /**
     * Each tracked warning is stored twice: the text "key: message" in the first list, which the
     * renderers match by key prefix, and the bare key in the second list. Callers pass the lists
     * by position, message list first.
     */
    private fun addWarning(warnings: MutableList<String>, warningKeys: MutableList<String>, key: String, message: String) {
        warnings.add("$key: $message")
        warningKeys.add(key)
    }

    /**
     * Converts the profile's `hosts` and `dns` sections. `[DNS]` lines go to [lines], `[Host]`
     * entries go to [hostLines], and every value that cannot be expressed is reported through
     * addWarning rather than dropped silently.
     */
    private fun appendMihomoDNS(
        top: Map<String, Any?>,
        lines: MutableList<String>,
        hostLines: MutableList<String>,
        emitted: MutableList<String>,
        warnings: MutableList<String>
    ) {
        (top["hosts"] as? Map<*, *>)?.forEach { (k, v) ->
            val domain = mihomoDomainPattern(stringValue(k))
            // A hosts entry may map to one address or to a list; a list is joined as "a, b". Keys
            // in "+." form are rewritten to "*." by mihomoDomainPattern. An entry missing either
            // side is skipped without a warning.
            val ip = when (v) { is List<*> -> v.map { stringValue(it) }.filter { it.isNotEmpty() }.joinToString(", "); else -> stringValue(v) }
            if (domain.isNotEmpty() && ip.isNotEmpty()) hostLines.add("$domain = $ip")
        }

        // Without a dns mapping, only the hosts table is converted. In every addWarning call
        // below, the fourth parameter receives the warning text and the fifth the key;
        // importClashYaml passes its warnings and skipped lists in that order.
        val d = top["dns"] as? Map<*, *> ?: return
        val groups = mutableMapOf<String, MutableList<String>>()
        for (srcKey in listOf("nameserver", "fallback")) {
            val servers = d[srcKey] as? List<*> ?: continue
            for (entry in servers) {
                val server = stringValue(entry)
                val classified = mihomoDNSGeneralKey(server)
                // A resolver KLNEKit cannot dial is dropped with a warning.
                if (classified == null || classified.second.isEmpty()) {
                    addWarning(
                        emitted, warnings,
                        "dns.$srcKey",
                        "resolver '$server' is not a kind KLNEKit can dial and was dropped"
                    )
                    continue
                }
                // Servers are grouped per KLNEKit key and de-duplicated within it, so the same
                // resolver listed under both nameserver and fallback is written only once.
                groups.getOrPut(classified.first) { mutableListOf() }.let { if (!it.contains(classified.second)) it.add(classified.second) }
            }
        }
        // `fallback` servers were grouped with the primary ones above.
        val fallbackCount = (d["fallback"] as? List<*>)?.size ?: 0
        // One warning covers all fallback entries, including any that were already dropped above
        // as not dialable.
        if (fallbackCount > 0) addWarning(
            emitted, warnings,
            "dns.fallback",
            "KLNEKit queries every configured resolver concurrently, so fallback servers were merged into the primary list"
        )
        // The output order is fixed by this list, not by the source. A Clash list mixing plain and
        // DoH servers becomes a dns-server line followed by a doh line.
        for (key in listOf("dns-server", "doh", "dot", "doq", "doh3")) {
            val servers = groups[key] ?: continue
            if (servers.isNotEmpty()) lines.add("$key = ${servers.joinToString(", ")}")
        }
        // Each Clash pool is written under its KLNEKit `*-dns-server` key.
        for ((key, label) in MIHOMO_DNS_POOL_KEYS) {
            // Pool entries keep their scheme prefix, because mihomoDNSPoolEntry does not split it
            // off, and "system" stays as it is. Duplicates collapse through the LinkedHashSet,
            // which keeps first-seen order.
            val servers = d[key] as? List<*> ?: continue
            if (servers.isEmpty()) continue
            val pool = LinkedHashSet<String>()
            for (entry in servers) {
                val server = stringValue(entry)
                val normalized = mihomoDNSPoolEntry(server)
                if (normalized.isNullOrEmpty()) addWarning(
                    emitted, warnings,
                    "dns.$key",
                    "resolver '$server' is not a kind KLNEKit can dial and was dropped"
                )
                else pool.add(normalized)
            }
            if (pool.isNotEmpty()) lines.add("$label = ${pool.joinToString(", ")}")
        }
        // Each fake-ip-filter pattern gets the "+." to "*." rewrite. The list is written as
        // always-real-ip, which the filter-mode check further down treats as a blacklist.
        val fakeFilter = (d["fake-ip-filter"] as? List<*>)?.map { mihomoDomainPattern(stringValue(it)) }?.filter { it.isNotEmpty() } ?: emptyList()
        if (fakeFilter.isNotEmpty()) lines.add("always-real-ip = ${fakeFilter.joinToString(", ")}")

        // `nameserver-policy` keys become `[Host]` entries:
        //  * domain keys -> an entry mapping the pattern to the resolver;
        //  * `rule-set:<name>` -> a `RULE-SET:<name>` entry, only for a defined,
        //    non-inline rule-provider; other references are warned;
        //  * GEOSITE keys -> warned and dropped.
        (d["nameserver-policy"] as? Map<*, *>)?.let { policy ->
            val inlineProviders = mutableSetOf<String>()
            // Rule-provider names are split by type so that a rule-set: key can be checked. Only
            // non-inline providers become [Rule Provider] entries that a [Host] RULE-SET key can
            // reference; unnamed or non-mapping providers are ignored.
            val domainProviders = mutableSetOf<String>()
            (top["rule-providers"] as? Map<*, *>)?.forEach { (k, v) ->
                val name = stringValue(k)
                if (name.isEmpty() || v !is Map<*, *>) return@forEach
                if (stringValue(v["type"]).lowercase() == "inline") inlineProviders.add(name)
                else domainProviders.add(name)
            }
            // Each policy entry is handled on its own: an unusable resolver drops only that entry,
            // not the rest of nameserver-policy.
            for ((k, v) in policy) {
                val pattern = stringValue(k)
                // A single resolver value is treated as a one-element group.
                val servers = (v as? List<*>) ?: listOf(v ?: "")
                // mihomoHostDNSValueForResolvers turns the resolver list into one [Host] value
                // such as "server:host" or "dot:host". It is computed once per key before the key
                // is split, so every member of a comma-separated key gets the same value.
                val host = mihomoHostDNSValueForResolvers(servers, "dns.nameserver-policy.$pattern", emitted, warnings)
                if (host.isNullOrEmpty()) {
                    addWarning(
                        emitted, warnings,
                        "dns.nameserver-policy",
                        "resolver '${stringValue(servers.firstOrNull())}' for '$pattern' cannot be expressed as a [Host] entry and was dropped"
                    )
                    continue
                }
                // A `,`-separated key yields one entry per member.
                for (piece in pattern.split(",")) {
                    val policyKey = piece.trim()
                    if (policyKey.isEmpty()) continue
                    // Keys are matched on their prefix regardless of case. The provider name after
                    // "rule-set:" keeps its case and is trimmed before lookup.
                    when {
                        policyKey.lowercase().startsWith("geosite:") -> addWarning(emitted, warnings,
                            "dns.nameserver-policy",
                            "nameserver-policy key '$policyKey' needs GEOSITE, which KLNEKit does not support; the entry was dropped")

                        policyKey.lowercase().startsWith("rule-set:") -> {
                            val provider = policyKey.substring("rule-set:".length).trim()
                            when (provider) {
                                in inlineProviders -> addWarning(emitted, warnings,
                                    "dns.nameserver-policy",
                                    "nameserver-policy key '$policyKey' refers to an inline rule-provider, which is expanded into [Rule] lines and has no set a [Host] entry can reference; the entry was dropped")

                                in domainProviders -> hostLines.add("RULE-SET:$provider = $host")

                                else -> addWarning(emitted, warnings,
                                    "dns.nameserver-policy",
                                    "nameserver-policy key '$policyKey' refers to a rule-provider that is not defined; the entry was dropped")
                            }
                        }

                        else -> {
                            // A plain domain key gets the same "+." rewrite as the hosts table, so
                            // "+.a.b" becomes "*.a.b".
                            val domain = mihomoDomainPattern(policyKey)
                            if (domain.isNotEmpty()) hostLines.add("$domain = $host")
                        }
                    }
                }
            }
        }

        // Each of the following notices is triggered by the key's presence alone; the values of
        // enhanced-mode and fallback-filter are not inspected.
        if (d["enhanced-mode"] != null) addWarning(
            emitted, warnings,
            "dns.enhanced-mode",
            "KLNEKit's fake-IP mode is a runtime setting rather than a config key; enable it in the client if the source profile used fake-ip"
        )
        if (d["fallback-filter"] != null) addWarning(
            emitted, warnings,
            "dns.fallback-filter",
            "Clash decides between the main and fallback pools with fallback-filter (geoip / geosite / ipcidr / domain); KLNEKit has no equivalent gate, so the fallback servers were merged into one pool and every answer is accepted"
        )
        // KLNEKit's always-real-ip is a blacklist only, so any other filter mode is warned.
        val fakeFilterMode = stringValue(d["fake-ip-filter-mode"]).lowercase()
        if (fakeFilterMode.isNotEmpty() && fakeFilterMode != "blacklist") addWarning(
            emitted, warnings,
            "dns.fake-ip-filter-mode",
            "fake-ip-filter-mode '$fakeFilterMode' inverts the filter; KLNEKit's always-real-ip is a blacklist only, so the list was kept as a blacklist and every other domain still gets a fake IP"
        )
        // Only a disabled `use-system-hosts` is written; `use-hosts` has no KLNEKit key.
        if (d["use-system-hosts"] != null && !truthy(d["use-system-hosts"])) lines.add("read-etc-hosts = false")
        // The use-hosts notice fires only when the key is present and falsy. truthy treats
        // booleans, non-zero numbers and the strings true, yes and 1 as on.
        if (d["use-hosts"] != null && !truthy(d["use-hosts"])) addWarning(
            emitted, warnings,
            "dns.use-hosts",
            "use-hosts is off in the source profile; KLNEKit always consults its [Host] table and has no switch to turn that off (use-system-hosts, which covers the system hosts file, does have one)"
        )
        // stringListValue trims the entries and drops empty ones. The warning quotes the first
        // bootstrap server as the example value for a [Host] pin.
        val defaultNameserver = stringListValue(d["default-nameserver"])
        if (defaultNameserver.isNotEmpty()) addWarning(
            emitted, warnings,
            "dns.default-nameserver",
            "default-nameserver (${defaultNameserver.joinToString(", ")}) bootstraps the resolvers' own hostnames; KLNEKit resolves those through the system resolver instead, and a [Host] line per encrypted resolver (`dns.example = server:${defaultNameserver.first()}`) is the way to pin them"
        )
        // Each present key from this list gets its own "dns.<key>" warning; an absent key is
        // silent.
        for (key in listOf("fake-ip-range", "respect-rules", "prefer-h3", "cache-algorithm", "direct-nameserver-follow-policy", "ipv6-timeout", "listen")) {
            if (d[key] != null) addWarning(
                emitted, warnings,
                "dns.$key",
                "Clash DNS option '$key' has no KLNEKit equivalent and was dropped"
            )
        }
    }

    /**
     * Translates the top-level Clash listener, LAN, logging, controller, authentication, CORS and
     * sniffer keys into [General] lines, with a warning for each key that is read but has no
     * counterpart. As in appendMihomoDNS, the third parameter receives warning texts and the
     * fourth their keys.
     */
    private fun appendMihomoGeneral(
        top: Map<String, Any?>,
        lines: MutableList<String>,
        emitted: MutableList<String>,
        warnings: MutableList<String>
    ) {
        // `mixed-port` takes precedence over `port` for the HTTP listener.
        val mixedPort = stringValue(top["mixed-port"]).toIntOrNull() ?: 0
        // A missing or non-numeric port parses as 0 and counts as unset. For example, mixed-port
        // 7890 with port 7891 writes only "port = 7890".
        val httpPort = stringValue(top["port"]).toIntOrNull() ?: 0
        val socksPort = stringValue(top["socks-port"]).toIntOrNull() ?: 0
        if (mixedPort > 0) {
            lines.add("port = $mixedPort")
            // The warning appears only when no separate socks-port is given, because then nothing
            // serves SOCKS5.
            if (socksPort <= 0) addWarning(
                emitted, warnings,
                "general.mixed-port",
                "mixed-port was mapped to the HTTP listener; KLNEKit needs a separate socks-port for SOCKS5"
            )
        } else if (httpPort > 0) {
            lines.add("port = $httpPort")
        }
        if (socksPort > 0) lines.add("socks-port = $socksPort")
        if (top["allow-lan"] != null) lines.add("allow-wifi-access = ${if (truthy(top["allow-lan"])) "true" else "false"}")
        if (top["ipv6"] != null) lines.add("ipv6 = ${if (truthy(top["ipv6"])) "true" else "false"}")
        // Clash levels map onto KLNEKit levels: silent to none, error to fatal, warning to
        // warning, info to info and debug to verbose. An unknown or missing level writes no line.
        val logMap = mapOf("silent" to "none", "error" to "fatal", "warning" to "warning", "info" to "info", "debug" to "verbose")
        logMap[stringValue(top["log-level"]).lowercase()]?.let { lines.add("loglevel = $it") }
        val externalController = stringValue(top["external-controller"]).ifEmpty { null }
        // The secret is written only together with a controller address; a secret without a
        // controller is ignored.
        if (externalController != null) {
            lines.add("external-http-controller = $externalController")
            stringValue(top["secret"]).takeIf { it.isNotEmpty() }?.let { lines.add("external-http-secret = $it") }
        }
        // external-ui works as a switch: any value turns the built-in UI on, and the path it names
        // is not carried.
        if (top["external-ui"] != null) lines.add("external-http-ui = true")
        // `*` binds every address.
        val bindAddress = stringValue(top["bind-address"])
        if (bindAddress.isNotEmpty()) {
            // "*" is rewritten to the IPv4 wildcard. Any other value, including an IPv6 address,
            // is copied verbatim into both interface and socks-interface.
            val address = if (bindAddress == "*") "0.0.0.0" else bindAddress
            lines.add("interface = $address")
            lines.add("socks-interface = $address")
            if (truthy(top["allow-lan"]) && address != "0.0.0.0") addWarning(
                emitted, warnings,
                "general.bind-address",
                "bind-address '$bindAddress' was written, but allow-lan is on and KLNEKit's allow-wifi-access binds every address; drop allow-wifi-access to keep the narrower bind"
            )
        }
        // Each "user:pass" entry becomes its own http-auth line; entries without a colon are
        // reported one by one.
        for (credentials in stringListValue(top["authentication"])) {
            if (!credentials.contains(":")) {
                addWarning(
                    emitted, warnings,
                    "general.authentication",
                    "an authentication entry has no ':' separating user from password and was dropped"
                )
                continue
            }
            lines.add("http-auth = $credentials")
        }
        // KLNEKit's `external-http-cors` is all-or-nothing: it is only turned on when the
        // Clash block allows every origin, otherwise the narrower list is warned about.
        (top["external-controller-cors"] as? Map<*, *>)?.let { cors ->
            val origins = stringListValue(cors["allow-origins"])
            // An empty allow-origins list is treated like "*" and opens CORS fully.
            // allow-private-network is then reported, because it cannot be expressed.
            if (origins.isEmpty() || "*" in origins) {
                lines.add("external-http-cors = true")
                if (cors["allow-private-network"] != null) addWarning(
                    emitted, warnings,
                    "general.external-controller-cors",
                    "external-http-cors carries no allow-private-network switch; the header is not sent"
                )
            } else addWarning(
                emitted, warnings,
                "general.external-controller-cors",
                "external-controller-cors names ${origins.size} allowed origin(s); KLNEKit's external-http-cors is all-or-nothing, so it was left off rather than opened to every origin"
            )
        }
        // `sniffer.enable` maps to a switch; every other sniffer key is warned.
        (top["sniffer"] as? Map<*, *>)?.let { sniffer ->
            if (truthy(sniffer["enable"])) lines.add("sniffing-enabled = true")
            // Only the presence of these keys is checked; their values are never read.
            for (key in listOf("force-domain", "skip-domain", "skip-dst-address", "skip-src-address", "override-destination", "parse-pure-ip", "sniff", "force-dns-mapping")) {
                if (sniffer[key] != null) addWarning(
                    emitted, warnings,
                    "sniffer.$key",
                    "Clash sniffer option '$key' has no KLNEKit equivalent; sniffing applies to every connection it can read"
                )
            }
        }
        // `mode` is a runtime switch, not a config key; warn when the source asks for a non-rule mode.
        val mode = stringValue(top["mode"]).lowercase()
        if (mode.isNotEmpty() && mode != "rule") addWarning(
            emitted, warnings,
            "general.mode",
            "Clash operating mode '$mode' is a runtime switch in KLNEKit, not a config key; the converted profile uses rule mode"
        )
        // The fingerprint string is copied as given, without checking it against known fingerprint
        // names.
        stringValue(top["global-client-fingerprint"]).takeIf { it.isNotEmpty() }?.let { lines.add("global-client-fingerprint = $it") }
        if (top["tcp-concurrent"] != null) addWarning(
            emitted, warnings,
            "general.tcp-concurrent",
            "tcp-concurrent has no switch in KLNEKit; the kernel races up to five resolved addresses of a destination where the platform allows it, and connects to the first elsewhere"
        )
        // Top-level keys that are reported as dropped; each key present yields one "general.<key>"
        // warning.
        for (key in listOf("interface-name", "routing-mark", "geodata-mode", "geox-url", "find-process-mode", "unified-delay", "keep-alive-interval", "profile", "tproxy-port", "redir-port", "lan-allowed-ips", "keep-alive-idle", "global-ua", "etag-support", "geo-auto-update", "geo-update-interval", "external-controller-tls", "skip-auth-prefixes", "listeners", "tunnels", "ntp")) {
            if (top[key] != null) addWarning(
                emitted, warnings,
                "general.$key",
                "Clash option '$key' has no KLNEKit equivalent and was dropped"
            )
        }
    }

    /**
     * Validates a converted rule by constructing a KLRule from it. A rule that throws is reported
     * under tag and left out; otherwise it is appended. Returns whether the line was added, and an
     * empty rule is rejected without a warning.
     */
    private fun appendRuleLine(
        rule: String,
        lines: MutableList<String>,
        tag: String,
        warnings: MutableList<String>,
        notes: MutableList<String>
    ): Boolean {
        if (rule.isEmpty()) return false
        if (runCatching { KLRule(rule) }.isFailure) {
            addWarning(warnings, notes, tag, "rule '$rule' has no KLNEKit equivalent and was skipped")
            return false
        }
        lines.add(rule)
        return true
    }

    /** Carries the outbound-level options shared by every protocol: TCP Fast Open, network, detour and the multiplex block. */
    private fun appendSBCommonOptions(
        settings: JsonObject,
        lines: MutableList<String>,
        tag: String,
        map: Map<String, String>,
        warnings: MutableList<String>,
        notes: MutableList<String>
    ) {
        // A truthy tcp_fast_open writes tfo=true; false or absent writes nothing, so the policy's
        // default applies.
        if (truthy(settings.get("tcp_fast_open"))) lines.add("tfo=true")
        // A TCP-only outbound relays no UDP.
        if (string(settings, "network").lowercase() == "tcp") lines.add("udp-relay=false")
        // sing-box's `detour` maps to `underlying-proxy=`.
        val detour = string(settings, "detour")
        // The detour tag is mapped through the policy-name map first, so a renamed tag or "direct"
        // resolves to the name actually written in the config.
        if (detour.isNotEmpty()) lines += "underlying-proxy=${kLPolicyQuotedName(resolvedPolicyReference(detour, map))}"
        // multiplex cannot be carried; the outbound is converted without it.
        val multiplex = settings.get("multiplex")
        // A mapping warns only when it is enabled. A null or JsonNull value is ignored silently, and
        // any other shape warns.
        if (multiplex is JsonObject) {
            if (truthy(multiplex.asJsonObject.get("enabled"))) {
                addWarning(
                    warnings,
                    notes,
                    "$tag.multiplex",
                    "sing-box multiplex (smux / yamux / h2mux with padding) is not the multiplexer " +
                        "KLNEKit implements; the outbound was converted without multiplexing rather " +
                        "than framing traffic the server cannot read"
                )
            }
        } else if (multiplex != null && multiplex !is JsonNull) {
            addWarning(warnings, notes, "$tag.multiplex", "multiplex is not a mapping and was ignored")
        }
    }

    /**
     * The credentials and TLS options of the `shadowtls` outbound that a node detours through.
     */
    private fun appendSBShadowTLS(
        settings: JsonObject,
        lines: MutableList<String>,
        tag: String,
        warnings: MutableList<String>,
        notes: MutableList<String>
    ) {
        // ShadowTLS lines are added only when the shadowtls outbound has a password. Without one,
        // nothing from it is written, while the node keeps the ShadowTLS server address that
        // convertSingBoxOutbound already took.
        val password = string(settings, "password")
        if (password.isEmpty()) {
            addWarning(
                warnings,
                notes,
                "$tag.detour",
                "the shadowtls outbound this detours through has no password; ShadowTLS v3 needs one, so the stream went out without it"
            )
            return
        }
        lines += "shadow-tls-password=${kLPolicyQuotedValue(password)}"
        // Only version 3 is written out explicitly.
        if (string(settings, "version") == "3") lines += "shadow-tls-version=3"
        // The SNI, certificate and uTLS options of the ShadowTLS handshake come from the shadowtls
        // outbound's own tls block. The inner protocol's tls block is handled separately by
        // appendSBTLSOptions.
        obj(settings, "tls")?.let { tls ->
            string(tls, "server_name").takeIf { it.isNotEmpty() }?.let { lines += "shadow-tls-sni=${kLPolicyQuotedValue(it)}" }
            if (truthy(tls.get("insecure"))) lines += "skip-cert-verify=true"
            // Here a uTLS fingerprint is written only when utls.enabled is truthy.
            obj(tls, "utls")?.takeIf { truthy(it.get("enabled")) }
                ?.let { string(it, "fingerprint") }
                ?.takeIf { it.isNotEmpty() }
                ?.let { lines += "fingerprint=$it" }
        }
    }

    private fun appendSBShadowsocksPlugin(
        settings: JsonObject,
        lines: MutableList<String>,
        tag: String,
        warnings: MutableList<String>,
        notes: MutableList<String>
    ) {
        val plugin = string(settings, "plugin").lowercase()
        if (plugin.isEmpty()) return
        // plugin_opts is split on ";" into a map with lowercased keys, and a bare token counts as
        // "true". For example, "obfs=http;obfs-host=h" gives {obfs=http, obfs-host=h}, and "tls"
        // gives {tls=true}. A later duplicate key overwrites an earlier one.
        val pluginOptions = buildMap {
            string(settings, "plugin_opts").split(";").forEach { part ->
                val option = part.trim()
                if (option.isEmpty()) return@forEach
                val separator = option.indexOf('=')
                if (separator < 0) put(option.lowercase(), "true")
                else put(option.substring(0, separator).lowercase(), option.substring(separator + 1))
            }
        }
        when (plugin) {
            "obfs-local", "simple-obfs", "obfs" -> {
                // The obfs mode is read from "obfs" or, failing that, "mode", and defaults to http
                // when neither is set. The host option is taken from obfs-host or host.
                lines += "obfs=" + (pluginOptions["obfs"] ?: pluginOptions["mode"] ?: "").lowercase().ifEmpty { "http" }
                (pluginOptions["obfs-host"] ?: pluginOptions["host"])
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { lines += "obfs_param=$it" }
            }
            "v2ray-plugin" -> {
                val unusedOptions = ArrayList<String>()
                // v2rayPluginPartsFromOptions returns the policy parts for the plugin mode, or
                // null parts together with the name of a mode that cannot be used. Options it did
                // not consume are collected in unusedOptions, and each one is reported.
                val parts = KLProviderPayloadConverter.v2rayPluginPartsFromOptions(pluginOptions, unusedOptions)
                val partLines = parts.parts
                if (partLines == null) {
                    addWarning(
                        warnings, notes,
                        "$tag.plugin",
                        "Shadowsocks plugin 'v2ray-plugin' in ${parts.unusableMode} mode has no KLNEKit equivalent; the proxy will not connect without it"
                    )
                    return
                }
                lines.addAll(partLines)
                unusedOptions.forEach { option ->
                    addWarning(
                        warnings, notes,
                        "$tag.plugin_opts.$option",
                        "option has no KLNEKit equivalent and was dropped"
                    )
                }
            }
            // Any other SIP003 plugin has no KLNEKit equivalent.
            else -> addWarning(
                warnings, notes,
                "$tag.plugin",
                "Shadowsocks plugin '$plugin' has no KLNEKit equivalent; the proxy will not connect without it"
            )
        }
    }

    private fun appendSBTLSOptions(
        settings: JsonObject,
        lines: MutableList<String>,
        tag: String,
        warnings: MutableList<String>
    ) {
        // Nothing is written unless tls.enabled is truthy. A tls block that sets server_name but
        // leaves enabled false therefore leaves the node without TLS.
        obj(settings, "tls")?.let { tls ->
            if (truthy(tls.get("enabled"))) {
                lines.add("tls=true")
                val sni = string(tls, "server_name")
                if (sni.isNotEmpty()) lines.add("sni=$sni")
                if (truthy(tls.get("insecure"))) lines.add("skip-cert-verify=true")
                if (tls.has("certificate") || tls.has("certificate_path")) {
                    warnings.add("$tag.tls.certificate: a custom CA is not supported by KLNEKit; the server's certificate is checked against the system's trust store")
                }
                // ALPN values are joined with "|", e.g. ["h2", "http/1.1"] becomes
                // alpn=h2|http/1.1.
                values(tls.get("alpn")).takeIf { it.isNotEmpty() }?.let { lines.add("alpn=${it.joinToString("|")}") }
                // Unlike appendSBShadowTLS, the fingerprint is written whenever utls has one,
                // without checking utls.enabled.
                obj(tls, "utls")?.let { string(it, "fingerprint") }?.takeIf { it.isNotEmpty() }?.let { lines.add("fingerprint=$it") }
                obj(tls, "ech")?.takeIf { truthy(it.get("enabled")) }?.let { ech ->
                    lines.add("ech=true")
                    // An inline ECH config is read from "config" and, if that yields nothing, from
                    // "config_list". echConfigBase64 returns "" for anything that is not a base64
                    // body.
                    val echConfig = echConfigBase64(ech.get("config")).ifEmpty { echConfigBase64(ech.get("config_list")) }
                    if (echConfig.isNotEmpty()) lines.add("ech-config=$echConfig")
                    else if (ech.has("config_path")) {
                        val level = KLLogLevel.Warning
                        // The log call is guarded so the message closure is only handed over when
                        // warning-level file logging is on and logging is not switched off for
                        // every section.
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({ "ECH config_path is not read; the ECH config is looked up instead" }, level)
                        }
                    }
                    // Without a pinned config, the ECH config is looked up for server_name or, failing that, the server.
                    val queryServerName = string(ech, "query_server_name")
                    val looksUpFor = sni.ifEmpty { string(settings, "server") }
                    // The warning fires only when no config was pinned and query_server_name
                    // differs, ignoring case, from the name the lookup will actually use.
                    if (echConfig.isEmpty() && queryServerName.isNotEmpty() && !queryServerName.equals(looksUpFor, ignoreCase = true)) {
                        warnings.add("$tag.tls.ech.query_server_name: the ECH config is looked up for '$looksUpFor', not for '$queryServerName'; set ech-config= to use that name's config")
                    }
                }
                // REALITY lines come after the TLS ones, and server-name repeats the SNI. A
                // missing public key is reported, but the node is still written.
                obj(tls, "reality")?.takeIf { truthy(it.get("enabled")) }?.let { reality ->
                    lines.add("reality=true")
                    val publicKey = string(reality, "public_key")
                    if (publicKey.isNotEmpty()) lines.add("public-key=$publicKey")
                    else warnings.add("$tag: tls.reality.public_key is missing; the REALITY handshake cannot succeed without the server's public key")
                    string(reality, "short_id").takeIf { it.isNotEmpty() }?.let { lines.add("short-id=$it") }
                    sni.takeIf { it.isNotEmpty() }?.let { lines.add("server-name=$it") }
                    string(reality, "spider_x").takeIf { it.isNotEmpty() }?.let { lines.add("spiderx=$it") }
                }
            }
        }
    }

    /** Carries transport options from sing-box's discriminated `transport` field. */
    private fun appendSBTransportOptions(
        settings: JsonObject,
        lines: MutableList<String>,
        tag: String,
        warnings: MutableList<String>
    ) {
        // Only the transport types listed below are translated. A transport object with an empty
        // or missing type is ignored without a warning.
        obj(settings, "transport")?.let { transport ->
            when (string(transport, "type").lowercase()) {
                "" -> Unit
                "ws" -> {
                    lines.add("ws=true")
                    string(transport, "path").takeIf { it.isNotEmpty() }?.let { lines.add("ws-path=$it") }
                    // Each header becomes "name:value", using the first string of the header's
                    // value, and the pairs are joined with "|". An empty headers object writes
                    // nothing.
                    obj(transport, "headers")?.let { headers ->
                        headers.entrySet().map { (key, value) -> "$key:${KLProviderPayloadConverter.firstStringOf(value)}" }
                            .takeIf { it.isNotEmpty() }
                            ?.let { lines.add("ws-headers=${it.joinToString("|")}") }
                    }
                    if (transport.has("max_early_data")) {
                        warnings.add("$tag.transport.max_early_data: not supported by KLNEKit")
                    }
                }
                "xhttp", "splithttp" -> {
                    lines.add("xhttp=true")
                    string(transport, "path").takeIf { it.isNotEmpty() }?.let { lines.add("xhttp-path=$it") }
                    string(transport, "host").takeIf { it.isNotEmpty() }?.let { lines.add("xhttp-host=$it") }
                    // The xhttp mode is lowercased. Path, host and mode are each written only when
                    // non-empty.
                    string(transport, "mode").takeIf { it.isNotEmpty() }?.let { lines.add("xhttp-mode=${it.lowercase()}") }
                    obj(transport, "headers")?.let { headers ->
                        headers.entrySet().map { (key, value) -> "$key:${KLProviderPayloadConverter.firstStringOf(value)}" }
                            .takeIf { it.isNotEmpty() }
                            ?.let { lines.add("xhttp-headers=${it.joinToString("|")}") }
                    }
                }
                "http" -> warnings.add("$tag.transport: HTTP/2 transport is not supported by KLNEKit")
                "grpc" -> {
                    lines.add("grpc=true")
                    string(transport, "service_name").takeIf { it.isNotEmpty() }?.let { lines.add("grpc-service-name=$it") }
                }
                // Any other transport is dropped with a warning.
                else -> warnings.add(
                    "$tag.transport: the ${string(transport, "type").lowercase()} transport is not supported by KLNEKit; " +
                        "the node was written without it and will not reach a server that expects it"
                )
            }
        }
    }

    /** Carries sing-box's `udp_over_tcp` option, given either as a bool or as an object with `enabled` and `version`. */
    private fun appendSBUDPOverTCP(
        settings: JsonObject,
        lines: MutableList<String>,
        tag: String,
        warnings: MutableList<String>,
        notes: MutableList<String>
    ) {
        // enabled is assigned on every path that goes on to the write step. A non-boolean
        // primitive, an array or JsonNull returns without writing anything.
        val enabled: Boolean
        var version = 2
        when (val raw = settings.get("udp_over_tcp")) {
            is JsonPrimitive -> if (raw.isBoolean) enabled = raw.asBoolean else return
            is JsonObject -> {
                val uot = raw.asJsonObject
                val versionElement = uot.get("version")
                // A JsonNull version is treated as absent and keeps the default without a warning.
                if (versionElement != null && versionElement !is JsonNull) {
                    // A version that does not parse as an integer, or is anything other than 1 or
                    // 2, is reported and the default 2 is kept. For example, version 3 warns and
                    // writes only udp-over-tcp=true.
                    val declaredVersion = runCatching { versionElement.asInt }.getOrNull()
                    if (declaredVersion != null && (declaredVersion == 1 || declaredVersion == 2)) {
                        version = declaredVersion
                    } else {
                        addWarning(
                            warnings,
                            notes,
                            "$tag.udp_over_tcp.version",
                            "unknown UoT version; using 2 as sing-box does by default"
                        )
                    }
                }
                // An object without "enabled" counts as off, so {"version": 1} on its own writes
                // nothing even though its version was read.
                enabled = (uot.get("enabled") as? JsonPrimitive)?.asBoolean ?: false
            }
            else -> return
        }
        if (enabled) {
            lines.add("udp-over-tcp=true")
            // Version 2 is the default; only v1 needs to be written out
            if (version == 1) lines.add("udp-over-tcp-version=1")
        }
    }

    /** Writes one `[name]` section with its lines, followed by the warnings whose text starts with [prefix]. */
    private fun appendSection(
        builder: StringBuilder,
        name: String,
        lines: List<String>,
        warnings: List<String>,
        prefix: String
    ) {
        // Prefix matching is a plain startsWith, so "proxies" also claims keys such as
        // "proxies[3]" and "proxies[3].plugin", and an empty prefix claims every warning.
        val sectionWarnings = warnings.filter { it.startsWith(prefix) }
        // A section with neither lines nor claimed warnings is left out entirely, header included.
        if (lines.isEmpty() && sectionWarnings.isEmpty()) return
        builder.append("[$name]\n")
        for (line in lines) {
            builder.append(line)
            builder.append('\n')
        }
        for (warning in sectionWarnings) {
            appendWarningComment(builder, warning)
        }
        builder.append('\n')
    }

    private fun appendSingBoxRouteRules(
        rule: JsonObject,
        lines: MutableList<String>,
        warnings: MutableList<String>,
        skipped: MutableList<String>,
        source: String,
        failedRuleSets: Set<String>,
        policyNames: Map<String, String> = emptyMap(),
    ) {
        var matcherRule = rule
        // A rule without an action is a route rule, and bypass is routed the same way. sniff,
        // resolve and hijack-dns rules are skipped silently because they do not route; a
        // hijack-dns rule was already counted when the DNS hijack flag was set.
        val action = string(rule, "action").lowercase(Locale.ROOT).ifEmpty { "route" }
        val policy =
            when (action) {
                "route" -> resolvedPolicyReference(string(rule, "outbound"), policyNames)
                "bypass" -> resolvedPolicyReference(string(rule, "outbound"), policyNames)
                "reject" ->
                    if (string(rule, "method").lowercase(Locale.ROOT) == "drop") "REJECT-DROP" else "REJECT"
                "sniff", "resolve", "hijack-dns" -> return
                else -> {
                    addWarning(warnings, skipped, source, "rule action '$action' has no KLNEKit equivalent and was skipped")
                    return
                }
            }
        // An empty outbound reference leaves no target policy, and the rule is dropped without a
        // warning.
        if (policy.isEmpty()) return

        // A logical rule or an inverted one needs a combined AND/OR/NOT expression, built by
        // singBoxLogicalExpressionForRule below. Every other rule takes the flat path.
        val isLogical = string(rule, "type").lowercase(Locale.ROOT) == "logical" || truthy(rule.get("invert"))
        if (!isLogical) {
            val unsupported =
                singBoxRouteOptionKeysWorthANotice.filter {
                    // Keys whose value is a JsonNull are not reported.
                    rule.has(
                        it,
                    ) && rule.get(it) !is JsonNull
                }
            for (key in unsupported) {
                addWarning(warnings, skipped, source, "sing-box route option '$key' has no KLNEKit equivalent and was dropped; the rule still routes, but not the way the source profile asked")
            }
            val geoipValues = values(rule.get("geoip"))
            if (geoipValues.isNotEmpty()) {
                // Values are tested upper-cased against the GEOIP matcher's country list, and
                // entries such as "private" fall into others. The kept codes are written back in
                // their original case.
                val (countryCodes, others) = geoipValues.partition { KLGEOIP.supportCountryCode(it.uppercase(Locale.ROOT)) }
                if (others.isNotEmpty()) {
                    // Match against a copy that keeps only the country codes the GEOIP matcher understands.
                    val trimmed = rule.deepCopy()
                    trimmed.remove("geoip")
                    if (countryCodes.isNotEmpty()) {
                        val codes = JsonArray()
                        countryCodes.forEach { codes.add(JsonPrimitive(it)) }
                        trimmed.add("geoip", codes)
                    }
                    matcherRule = trimmed
                    addWarning(warnings, skipped, source, "geoip category '${others.joinToString(", ")}' is not an ISO country code, which is all the KLNEKit GEOIP matcher reads; that part of the rule was dropped -- use ip_is_private for the private space, or a rule_set for the rest")
                }
            }
            // singBoxConditionsForRule returns one condition per matcher key, each holding its
            // alternatives. null means the rule could not be converted and the reason was already
            // reported through the callback, so nothing is written.
            val matchConditions =
                KLProviderPayloadConverter.singBoxConditionsForRule(
                    matcherRule,
                    singBoxRouteNonMatcherKeys + "rule_set",
                    true,
                ) { message -> addWarning(warnings, skipped, source, message) }
            if (matchConditions != null) {
                val allConditions =
                    buildList {
                        addAll(matchConditions)
                        // rule_set tags that singBoxRuleProviderLine could not import are dropped
                        // one at a time. If every named set failed, the whole rule is dropped
                        // instead of matching on its other conditions alone.
                        val ruleSets = values(rule.get("rule_set"))
                        if (ruleSets.isNotEmpty()) {
                            val converted =
                                ruleSets.mapNotNull { tag ->
                                    if (tag in failedRuleSets) {
                                        addWarning(warnings, skipped, source, "the rule naming rule_set '$tag' was dropped because that set could not be imported")
                                        null
                                    } else {
                                        "RULE-SET,$tag"
                                    }
                                }
                            if (converted.isEmpty()) return
                            add(KLProviderPayloadConverter.SingBoxRuleCondition("rule_set", converted))
                        }
                    }
                if (allConditions.isEmpty()) {
                    addWarning(warnings, skipped, source, "rule has no matcher (sing-box matches every connection with it) and was skipped; use route.final for a catch-all")
                    return
                }
                // One condition with several alternatives becomes several lines, one per
                // alternative with the same policy; this is how an OR of values is expressed
                // without a logical rule. Two or more conditions are ANDed into one logical line.
                if (allConditions.size == 1) {
                    allConditions.single().alternatives.forEach { selector -> appendRuleLine(singBoxRuleLineForAlternative(selector, policy), lines, source, warnings, skipped) }
                } else {
                    val logical =
                        singBoxLogicalExpression(allConditions) {
                            addWarning(warnings, skipped, source, it)
                        } ?: return
                    appendRuleLine("$logical,$policy", lines, source, warnings, skipped)
                }
            }
            return
        }

        // For logical or inverted rules the whole expression is built recursively. A null result
        // means a reason was already reported, and the rule is dropped.
        val logical = singBoxLogicalExpressionForRule(rule, source, warnings, skipped, failedRuleSets, 0) ?: return
        appendRuleLine("$logical,$policy", lines, source, warnings, skipped)
    }

    private fun appendUnclaimedWarnings(sb: StringBuilder, warnings: List<String>, claimed: List<String>) {
        // Warnings that no section prefix claimed are appended at the end, so nothing recorded is
        // missing from the text. When none are left, no blank line is added either.
        val remaining = warnings.filter { warning -> claimed.none { warning.startsWith(it) } }
        if (remaining.isEmpty()) return
        remaining.forEach { appendWarningComment(sb, it) }
        sb.append('\n')
    }

    private fun appendWarningComment(sb: StringBuilder, s: String) {
        // The first ": " separates the key from the message. For example, "proxies[2].plugin: a:
        // b" gives category "proxies[2].plugin" and body "a: b". Text without ": " is used as both
        // category and body.
        val parts = s.split(": ")
        val category = parts.firstOrNull().orEmpty().ifEmpty { "unknown" }
        val body = if (parts.size > 1) parts.drop(1).joinToString(": ") else s
        sb.append("# KL-CONVERT-WARNING [").append(category).append("]: ").append(body).append("\n")
    }

    private fun appendWarnings(sb: StringBuilder, warnings: List<String>, category: String) {
        val matches = warnings.filter { it.startsWith(category) }
        if (matches.isEmpty()) return
        matches.forEach { warning -> appendWarningComment(sb, warning) }
        sb.append('\n')
    }

    /**
     * Returns the array's elements as a list, or null when the key is missing or holds anything
     * other than an array.
     */
    private fun array(rule: JsonObject, key: String): List<JsonElement>? = (rule.get(key) as? JsonArray)?.toList()

    /**
     * Folds inline proxy-providers into the profile. Their payload nodes join the top-level
     * proxies, and groups that use them by name, or through include-all or include-all-providers,
     * get those node names as members, filtered by the group's filter and exclude-filter.
     * Non-inline providers stay in proxy-providers. Without any inline provider the root is
     * returned as it is; the input map itself is not modified.
     */
    private fun clashRootExpandingInlineProxyProviders(
        root: Map<String, Any?>,
        warnings: MutableList<String>,
    ): Map<String, Any?> {
        // Compiles a non-empty filter expression; an invalid pattern counts as no filter.
        fun pattern(value: Any?): Regex? {
            val text = stringValue(value).takeIf { it.isNotEmpty() } ?: return null
            return runCatching { Regex(text) }.getOrNull()
        }

        val providers = root["proxy-providers"] as? Map<Any?, Any?> ?: return root
        val inlineNodes = linkedMapOf<String, List<String>>()
        val mergedProxies = (root["proxies"] as? List<Any?>)?.toMutableList() ?: mutableListOf()
        val remaining = linkedMapOf<Any?, Any?>()
        for ((key, value) in providers) {
            val provider = value as? Map<String, Any?>
            val name = stringValue(key)
            if (provider != null && stringValue(provider["type"]).lowercase(Locale.ROOT) == "inline") {
                val names = mutableListOf<String>()
                // Only mapping nodes with a non-empty name are taken, and they are appended after
                // the profile's existing proxies.
                for (node in (provider["payload"] as? List<Any?> ?: emptyList())) {
                    val nodeName = if (node is Map<*, *>) stringValue(node["name"]) else ""
                    if (nodeName.isNotEmpty()) {
                        mergedProxies.add(node)
                        names.add(nodeName)
                    }
                }
                if (provider["override"] != null) {
                    warnings.add("proxy-providers.$name.override: not applied to the inline nodes")
                }
                // An inline provider with no usable nodes is still registered, so a group's use
                // reference to it is consumed rather than kept as unresolved.
                inlineNodes[name] = names
            } else {
                remaining[key] = value
            }
        }
        if (inlineNodes.isEmpty()) return root
        val groups = mutableListOf<Any?>()
        for (item in (root["proxy-groups"] as? List<Any?> ?: emptyList())) {
            if (item !is Map<*, *>) {
                groups.add(item)
                continue
            }
            val group = item.toMutableMap()
            val unresolved = mutableListOf<String>()
            val inlineNames = mutableListOf<String>()
            // include-all and include-all-providers pull in every inline node. include-all-proxies
            // alone does not do so here; proxyGroupLine later adds every proxy in the merged list
            // for it.
            val wildcard = truthy(group["include-all"]) || truthy(group["include-all-providers"])
            for (providerName in values(group["use"])) {
                val names = inlineNodes[providerName]
                if (names != null) {
                    inlineNames += names
                } else {
                    unresolved.add(providerName)
                }
            }
            if (wildcard) {
                for (names in inlineNodes.values) {
                    for (node in names) {
                        if (node !in inlineNames) inlineNames.add(node)
                    }
                }
            }
            if (inlineNames.isNotEmpty()) {
                val include = pattern(group["filter"])
                val exclude = pattern(group["exclude-filter"])
                val merged = (group["proxies"] as? List<Any?>)?.toMutableList() ?: mutableListOf()
                for (node in inlineNames) {
                    // A node is accepted when it matches the include regex (if there is one) and
                    // does not match the exclude regex (if there is one). containsMatchIn is used,
                    // so patterns are not anchored: filter "HK" keeps both "HK-01" and "Relay HK".
                    // Names already listed are not repeated.
                    val accepted = (include == null || include.containsMatchIn(node)) && (exclude == null || !exclude.containsMatchIn(node))
                    if (accepted && node !in merged) merged.add(node)
                }
                group["proxies"] = merged
            }
            // Provider names that were not inline stay in use, so proxyGroupLine can still write
            // them as policy-provider references. The key is removed when all of them were inline.
            if (unresolved.isNotEmpty()) group["use"] = unresolved else group.remove("use")
            groups.add(group)
        }
        val updatedRoot = root.toMutableMap()
        updatedRoot["proxies"] = mergedProxies
        updatedRoot["proxy-groups"] = groups
        // proxy-providers is reduced to the non-inline remainder or removed, so the later [Proxy
        // Provider] pass never sees an inline provider.
        if (remaining.isNotEmpty()) updatedRoot["proxy-providers"] = remaining else updatedRoot.remove("proxy-providers")
        return updatedRoot
    }

    // Warns and returns false as soon as one of the given (name, value) fields is empty.
    private fun requireFields(
        type: String,
        warnings: MutableList<String>,
        seen: MutableList<String>,
        line: String,
        vararg fields: Pair<String, String>,
        label: String = type
    ): Boolean {
        // Returns at the first empty value. The warning lists every field name, not only the
        // missing one, e.g. "vmess requires server, port, uuid".
        for (field in fields) {
            if (field.second.isEmpty()) {
                addWarning(warnings, seen, line, "$label requires ${fields.joinToString(", ") { it.first }}")
                return false
            }
        }
        return true
    }

    /**
     * Resolves the policy a provider should be downloaded through. An empty reference, one that
     * resolves to "", or one that resolves to DIRECT gives null, and the caller then writes no
     * policy= part.
     */
    private fun downloadPolicyReference(raw: String?, policyGroupMap: Map<String, String>): String? {
        val name = raw?.trim().orEmpty()
        if (name.isEmpty()) return null
        val resolved = resolvedPolicyReference(name, policyGroupMap)
        if (resolved.isEmpty()) return null
        if (resolved.equals("DIRECT", ignoreCase = true)) return null
        return resolved
    }

    /**
     * Accepts a PEM-style string, possibly spread over several lines, or an array of lines. It
     * drops blank lines and "-----" armour lines and concatenates the rest. Other JSON shapes give
     * "".
     */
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

        // Each character is checked against the base64 alphabet, padding included; the first
        // character outside it rejects the whole body after a log message.
        for (c in builder) {
            if (!"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".contains(c)) {
                val logger = KLLogManager
                val level = KLLogLevel.Warning
                if (level.priority <= logger.fileLogLevel.priority && logger.logSection != KLLogSection.None.mask) {
                    logger.logFromCaller({ "ECH config is not valid base64 and was ignored" }, level)
                }
                return ""
            }
        }

        return builder.toString()
    }

    /**
     * Expands an inline Clash rule-provider's payload into [Rule] lines bound to the given policy,
     * according to its behavior. domain entries become DOMAIN, DOMAIN-SUFFIX or DOMAIN-WILDCARD,
     * and ipcidr entries become IP-CIDR (with no-resolve when the referencing rule asked for it).
     * Any other behavior reads classical "TYPE,value" lines and converts them through
     * convertClashRule. A missing behavior counts as domain, and an empty policy writes nothing.
     */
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
        if (policy.isEmpty()) return
        val behavior = stringValue(entry["behavior"]).lowercase()
            .ifEmpty { "domain" }
        val payload = entry["payload"] as? List<*> ?: return
        for (entry in payload) {
            val value = stringValue(entry).trim()
            // Blank entries and entries starting with "#" are skipped.
            if (value.isEmpty() || value.startsWith("#")) continue
            val rule = when (behavior) {
                "domain" -> when {
                    // "+.a.b" and ".a.b" both become DOMAIN-SUFFIX,a.b, a "*" anywhere makes a
                    // wildcard rule, and anything else is an exact DOMAIN.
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
                    // The policy is inserted as the third field, ahead of any flags:
                    // "IP-CIDR,<cidr>,no-resolve" becomes "IP-CIDR,<cidr>,<policy>,no-resolve".
                    // The size is at least 2 here, so minOf always yields 2.
                    fields.add(minOf(2, fields.size), policy)
                    val before = seen.size
                    // ruleSets is null, so convertClashRule refuses a GEOSITE entry, or a GEOIP
                    // entry without a built-in code, instead of adding a provider. The name map is
                    // empty because the caller already resolved the policy.
                    val converted = convertClashRule(fields.joinToString(","), seen, null, emptyMap())
                        ?.removePrefix("[Rule]\n")
                    // Re-files a new conversion message that is not a rules[...] note as a warning of this line.
                    if (seen.size > before) {
                        val message = seen.last()
                        if (!message.startsWith("rules[")) {
                            seen.removeAt(seen.lastIndex)
                            addWarning(warnings, seen, line, message)
                        }
                    }
                    if (converted.isNullOrEmpty()) continue
                    converted
                }
            }
            appendRuleLine(rule, rules, line, warnings, seen)
        }
    }

    /**
     * Expands "SUB-RULE,(condition),name" into flat [Rule] lines. Every child rule of the named
     * sub-rule is ANDed with the clause condition, and with the conditions of any enclosing
     * SUB-RULE, while keeping the child's own policy; nested references recurse with depth + 1. As
     * importClashYaml calls it, providers is the Clash name map and policyGroupMap collects
     * generated rule providers. The lists rules, warnings and seen receive, in that order, the
     * warning text, the warning keys and the output rule lines.
     */
    private fun expandMihomoSubRuleReference(
        line: String,
        parentCondition: String?,
        subRules: Map<*, *>,
        providers: Map<String, String>,
        policyGroupMap: MutableMap<String, String>,
        lineNumber: String,
        rules: MutableList<String>,
        warnings: MutableList<String>,
        seen: MutableList<String>,
        depth: Int,
        expanding: MutableSet<String>
    ) {
        if (depth > MAXIMUM_SUB_RULE_DEPTH) {
            addWarning(rules, warnings, lineNumber, "mihomo SUB-RULE nesting exceeds the maximum depth of 8; branch was skipped")
            return
        }
        // Fields are split at top-level commas only, so
        // "SUB-RULE,(AND,((NETWORK,udp),(DST-PORT,53))),dns" gives three fields, the second being
        // the parenthesised condition.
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
        // A name is in expanding only while its own children are being processed and is removed
        // afterwards. Two siblings may therefore use the same sub-rule; only a reference back into
        // a sub-rule that is currently expanding counts as a cycle.
        if (expanding.contains(name)) {
            addWarning(rules, warnings, lineNumber, "mihomo SUB-RULE '$name' forms a cycle and was skipped")
            return
        }
        val subMap = sub as? Map<*, *>
        // A sub-rule may be written as a plain list, or as a mapping that carries the list under
        // "rules" or "payload".
        val childEntries = ((sub as? List<*>)
            ?: subMap?.get("rules") as? List<*>
            ?: subMap?.get("payload") as? List<*>)
        if (childEntries == null) {
            addWarning(rules, warnings, lineNumber, "mihomo SUB-RULE '$name' has no rules list and was skipped")
            return
        }
        // The condition is converted once per reference. null means it was reported as empty or
        // malformed, and an empty result writes nothing.
        val clauseCondition = mihomoSubRuleCondition(fields[1], providers, policyGroupMap, lineNumber, rules, warnings)
            ?: return
        if (clauseCondition.isEmpty()) return
        // Nested references wrap conditions: parent "NETWORK,udp" and clause "DEST-PORT,53"
        // combine to "AND,((NETWORK,udp),(DEST-PORT,53))".
        val combinedCondition = if (parentCondition.isNullOrEmpty()) clauseCondition else "AND,(($parentCondition),($clauseCondition))"
        expanding.add(name)
        childEntries.forEachIndexed { index, rawEntry ->
            val childLine = (if (rawEntry is String) klImportSanitizedScalar(rawEntry) else stringValue(rawEntry))
                .trim()
            // Child entries appear in warnings as "<parent>.<name>[<index>]", e.g.
            // "rules[4].sub1[0]".
            if (childLine.isEmpty() || childLine.startsWith("#")) return@forEachIndexed
            val childLineNumber = "$lineNumber.$name[$index]"
            val nested = mihomoTopLevelFields(childLine)
            if (nested.isNotEmpty() && nested[0].uppercase() == "SUB-RULE") {
                expandMihomoSubRuleReference(childLine, combinedCondition, subRules, providers, policyGroupMap, childLineNumber, rules, warnings, seen, depth + 1, expanding)
            } else {
                val converted = mihomoRuleLine(childLine, childLineNumber, policyGroupMap, providers, rules, warnings) ?: return@forEachIndexed
                val convertedFields = mihomoTopLevelFields(converted)
                if (convertedFields.size < 2) return@forEachIndexed
                val ruleType = convertedFields[0].uppercase()
                // The converted child is split back into fields: field 2, its policy, is taken
                // out, and the remaining fields form the inner condition. With combined condition
                // "NETWORK,udp", the child "DOMAIN,a.b,Proxy" gives
                // "AND,((NETWORK,udp),(DOMAIN,a.b)),Proxy". The child "MATCH,Proxy", converted to
                // FINAL, gives "NETWORK,udp,Proxy".
                val payload: String?
                val flags: String?
                if (ruleType == "FINAL") {
                    payload = convertedFields[1]
                    flags = null
                } else if (convertedFields.size >= 3) {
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
                // The combined line is validated and appended by appendRuleLine. When called from
                // importClashYaml, seen is the [Rule] output list.
                appendRuleLine(finalConverted, seen, childLineNumber, rules, warnings)
            }
        }
        expanding.remove(name)
    }

    /**
     * Writes "<listName>,<item>,<value><policy()>" for each value of payload. With invert set,
     * every item is skipped with its own warning, because there is no per-rule inversion. The
     * policy supplier is called once for each rule written.
     */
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
            if (invert) {
                addWarning(warnings, seen, line, "rule-level invert is not supported by KLNEKit; $listName rule for $item skipped")
                continue
            }
            val resolvedPolicy = policy()
            rules.add("$listName,$item,$value$resolvedPolicy")
        }
    }

    /**
     * Writes "<prefix>,<item>,<suffix>" for each non-empty value of payload, without validation or
     * warnings.
     */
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

    /**
     * Validates the generated text by parsing it as a KLConfiguration. Advisory error lines become
     * "converted: ..." warnings and stay in the text. Blocking error lines are commented out as "#
     * KL-CONVERT-DROPPED: ..." and the text is parsed again, for up to eight passes. Whatever
     * still blocks after that becomes an error, and the result then has no configuration. rules
     * and emptyBuilds are the warning-text and warning-key lists; copies are returned, so the
     * caller's lists are not extended.
     */
    private fun finalize(
        candidate: String,
        rules: MutableList<String>,
        emptyBuilds: MutableList<String>,
        errors: MutableList<String>,
        source: KLConfigImportFormat
    ): KLConfigImportResult {
        // If there are already errors or the text is blank, nothing is parsed, and the inputs come
        // back as they are with a null configuration.
        if (errors.isEmpty() && !candidate.isBlank()) {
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
                    if (errorLine.errorIsAdvisory) {
                        val error = errorLine.error ?: "unresolved reference"
                        // Each advisory message is recorded only once, because the same line is
                        // reported again on every later pass. The key "converted" is paired with
                        // each such message.
                        val message = "converted: $error \u2014 '$text'"
                        if (!convertedRules.contains(message)) {
                            convertedRules.add(message)
                            convertedEmptyBuilds.add("converted")
                        }
                        continue
                    }
                    // A dropped line is matched later by its trimmed text, so every line with the
                    // same text is commented out, not only the one the parser reported.
                    dropped.add(text)
                    val reason = errorLine.error?.takeIf { it.isNotEmpty() }?.let { " ($it)" } ?: ""
                    convertedRules.add("converted: dropped unusable line '$text'$reason")
                    convertedEmptyBuilds.add("converted")
                }
                // The loop stops early when a pass finds no blocking line, or when none of the
                // reported lines can be found in the text, since another parse would report the
                // same result.
                if (dropped.isEmpty()) break
                var changed = false
                val updatedLines = best.split("\n").map { rawLine ->
                    val trimmed = rawLine.trim()
                    if (trimmed.isNotEmpty() && dropped.contains(trimmed)) {
                        changed = true
                        "# KL-CONVERT-DROPPED: $trimmed"
                    } else {
                        rawLine
                    }
                }
                if (!changed) break
                best = updatedLines.joinToString("\n")
                configuration = try {
                    KLConfiguration(content = best)
                } catch (exception: Exception) {
                    errors.add("Failed to parse converted config: ${exception.message}")
                    return KLConfigImportResult(null, best, convertedRules, convertedEmptyBuilds, errors, source)
                }
            }
            // Blocking errors left after the last pass, e.g. when eight passes were not enough,
            // become errors of the form "message: line". The text is still returned alongside
            // them.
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

    /* ------------------------ Clash / mihomo YAML ------------------------ */

    private fun importClashYaml(source: String, warnings: MutableList<String>, skipped: MutableList<String>,
                                errors: MutableList<String>): KLConfigImportResult {

        // Clash/mihomo conversion runs in fixed steps: parse, fold inline proxy providers,
        // [General] and DNS, policy-name registration (proxies, then groups), proxies, proxy
        // providers, groups, rule providers, rules (with SUB-RULE and inline RULE-SET expansion),
        // TUN, then rendering. A blank document fails before the YAML loader runs.
        if (source.isBlank()) {
            errors.add("Clash/mihomo YAML parse failed: root is not a mapping")
            return KLConfigImportResult(null, null, warnings, skipped, errors, KLConfigImportFormat.CLASH_YAML)
        }

        // The root of a Clash/mihomo document must be a YAML mapping.
        val map = try {
            // A root that is a YAML list or scalar casts to null and is reported the same way as
            // an empty document.
            klYamlLoader().load<Any?>(source) as? Map<String, Any?>
        } catch (e: Exception) {
            errors.add("Clash/mihomo YAML parse failed: ${e.message ?: "root is not a mapping"}")
            return KLConfigImportResult(null, null, warnings, skipped, errors, KLConfigImportFormat.CLASH_YAML)
        }

        if (map == null) {
            errors.add("Clash/mihomo YAML parse failed: root is not a mapping")
            return KLConfigImportResult(null, null, warnings, skipped, errors, KLConfigImportFormat.CLASH_YAML)
        }

        // From here on, root is the version with inline proxy-providers folded in; the loaded map
        // is used only for this call.
        val root = clashRootExpandingInlineProxyProviders(map, warnings)

        val hasProxies = root["proxies"] is List<*>
        val hasGroups = root["proxy-groups"] is List<*>
        val hasRules = root["rules"] is List<*>
        val hasProxyProviders = root["proxy-providers"] is Map<*, *>
        val hasRuleProviders = root["rule-providers"] is Map<*, *>

        // A YAML mapping that has none of these sections is rejected, so unrelated YAML is not
        // turned into an empty profile.
        if (!hasProxies && !hasGroups && !hasRules && !hasProxyProviders && !hasRuleProviders) {
            errors.add("Clash/mihomo YAML parse failed: no proxies, proxy-groups, rules or proxy-providers section — this does not look like a Clash/mihomo profile")
            return KLConfigImportResult(null, null, warnings, skipped, errors, KLConfigImportFormat.CLASH_YAML)
        }
        // The placeholder check runs on the raw source text, so a template is flagged even when
        // its placeholders sit inside values.
        addTemplatePlaceholderWarning(source, warnings, skipped)

        val general = ArrayList<String>()
        val proxies = ArrayList<String>()
        val groups = ArrayList<String>()
        val proxyProviderSection = ArrayList<String>()
        val ruleProviderLines = ArrayList<String>()
        val rules = ArrayList<String>()
        // rule-provider name -> [Rule Provider] line, filled while the rules are converted
        val generatedRuleProviders = LinkedHashMap<String, String>()

        // original Clash name -> sanitized KLNEKit policy name
        val nameMap = LinkedHashMap<String, String>()

        // 1) General + DNS
        appendMihomoGeneral(root, general, warnings, skipped)
        // [Host] lines from hosts and nameserver-policy are collected separately and written after
        // [Rule].
        val hosts = ArrayList<String>()
        appendMihomoDNS(root, general, hosts, warnings, skipped)

        // 2) Proxies -> [Proxy] (sanitize names, build nameMap)
        var hasDnsProxy = false
        val proxyList = root["proxies"] as? List<*>
        // Built-in types are registered in nameMap before any other name: a "direct" or "dns"
        // proxy maps to DIRECT and a "reject" proxy to REJECT, so rules and groups that name them
        // resolve to built-ins. A dns proxy also turns on the default hijack-dns line.
        for (o in proxyList ?: emptyList<Any?>()) {
            if (o !is Map<*, *>) continue
            val origName = stringValue(o["name"])
            val pType = stringValue(o["type"]).lowercase()
            // built-in policies map directly, no line emitted
            when (pType) {
                "direct" -> { if (origName.isNotEmpty()) nameMap[origName] = "DIRECT"; continue }
                "reject" -> { if (origName.isNotEmpty()) nameMap[origName] = "REJECT"; continue }
                "dns" -> { if (origName.isNotEmpty()) nameMap[origName] = "DIRECT"; hasDnsProxy = true; continue }
            }
            // Proxy names are registered before group names. When two sanitized names collide, the
            // proxy therefore keeps its name and the group gets the numbered suffix.
            sanitizedPolicyName(origName, nameMap, warnings)
        }

        // pre-pass on proxy-groups to register names (needed for proxy name resolution)
        val groupList = root["proxy-groups"] as? List<*>
        // Group names must be known before proxies are converted, because a proxy's dialer-proxy
        // may name a group.
        for (o in groupList ?: emptyList<Any?>()) {
            if (o !is Map<*, *>) continue
            val origName = stringValue(o["name"])
            sanitizedPolicyName(origName, nameMap, warnings)
        }

        if (proxyList != null) {
            for (i in proxyList.indices) {
                val o = proxyList[i]
                if (o !is Map<*, *>) {
                    warnings.add("proxies[$i]: unsupported non-mapping proxy entry"); skipped.add("proxies[$i]"); continue
                }
                val proxyMap = o as Map<String, Any?>
                val pType = stringValue(proxyMap["type"]).lowercase()
                if (pType == "direct" || pType == "reject" || pType == "dns") continue
                val origName = stringValue(proxyMap["name"])
                val sanitized = nameMap[origName] ?: origName

                // Apply any name rewrite onto a copy so we don't mutate the caller's map.
                val sourceMap = if (sanitized != origName && sanitized.isNotEmpty()) {
                    proxyMap.toMutableMap().also { it["name"] = sanitized }
                } else {
                    proxyMap
                }

                // Same origin-name -> sanitized-name rewrite for dialer-proxy,
                // so a proxy chained through a renamed proxy or group still resolves.
                val dialerName = stringValue(sourceMap["dialer-proxy"])
                val mapData = if (dialerName.isNotEmpty()) {
                    val mapped = resolvedPolicyReference(dialerName, nameMap)
                    if (mapped != dialerName) sourceMap.toMutableMap().also { it["dialer-proxy"] = mapped } else sourceMap
                } else {
                    sourceMap
                }

                val line = KLProviderPayloadConverter.proxyLineForMihomoProxy(mapData, "proxies[$i]", warnings)
                if (line != null) {
                    proxies.add(line)
                    KLProviderPayloadConverter.noteOptionsNotHonoured(
                        line, "proxies[$i]", warnings)
                } else {
                    skipped.add("proxies[$i]")
                }
            }
        }

        // 3) Proxy providers -> [Proxy Provider]
        val proxyProviderMap = root["proxy-providers"] as? Map<String, Any?>
        if (proxyProviderMap != null) {
            for ((pName, value) in proxyProviderMap) {
                val pp = value as? Map<String, Any?>
                if (pp == null) {
                    addWarning(warnings, skipped, "proxy-providers.$pName", "proxy-provider entry is not a mapping")
                    continue
                }
                // proxyProviderLine returns null for an unsupported type or a missing url or path,
                // after recording the reason.
                val ppLine = proxyProviderLine(pName, pp, "proxy-providers.$pName", nameMap, warnings, skipped)
                if (ppLine != null) proxyProviderSection.add(ppLine)
            }
        }

        // 4) Proxy groups -> [ProxyGroup]
        val groupEntries = root["proxy-groups"] as? List<*>
        if (groupEntries != null) {
            for (i in groupEntries.indices) {
                val o = groupEntries[i]
                if (o !is Map<*, *>) {
                    warnings.add("proxy-groups[$i]: unsupported non-mapping group entry"); skipped.add("proxy-groups[$i]"); continue
                }
                // The root is passed so that include-all-proxies and include-all-providers can
                // read the merged proxies list and the remaining proxy-providers.
                val line = proxyGroupLine(o as Map<String, Any?>, "proxy-groups[$i]", warnings, skipped, root, nameMap)
                if (line != null) groups.add(line)
            }
        }

        // 5) Rule providers -> [Rule Provider]
        val ruleProviderMap = root["rule-providers"] as? Map<String, Any?>
        // inline rule-providers (payload embedded in the profile) are kept
        // here instead of becoming [Rule Provider] entries; a RULE-SET rule
        // that references one gets its payload expanded into [Rule] lines.
        val inlineRulePatterns = LinkedHashMap<String, Map<String, Any?>>()
        if (ruleProviderMap != null) {
            for ((pName, value) in ruleProviderMap) {
                val rp = value as? Map<String, Any?>
                if (rp == null) {
                    addWarning(warnings, skipped, "rule-providers.$pName", "rule-provider entry is not a mapping")
                    continue
                }
                // An inline provider is only kept aside when its payload is a list. An inline
                // provider with any other payload shape falls through to ruleProviderLine, which
                // rejects type inline.
                if (stringValue(rp["type"]).lowercase() == "inline" && rp["payload"] is List<*>) {
                    inlineRulePatterns[pName] = rp
                    continue
                }
                val rpLine = ruleProviderLine(pName, rp, "rule-providers.$pName", nameMap, warnings, skipped)
                if (rpLine != null) ruleProviderLines.add(rpLine)
            }
        }

        // 6) Rules -> [Rule]
        // mihomo sub-rules: named, reusable rule lists that SUB-RULE rules refer to.
        val subRulesMap = root["sub-rules"] as? Map<*, *>
        // A sub-rules key holding a list or a scalar is reported once here. Each SUB-RULE line
        // that follows is then reported as well, because subRulesMap is null.
        if (root["sub-rules"] != null && subRulesMap == null) {
            addWarning(warnings, skipped, "sub-rules",
                "mihomo sub-rules must be a mapping of names to rule lists and were skipped")
        }

        val rulesList = root["rules"] as? List<*>
        if (rulesList != null) {
            for (i in rulesList.indices) {
                val o = rulesList[i]
                val location = "rules[$i]"
                // Non-string rules, such as a YAML mapping, cannot be read and are reported by
                // index.
                if (o !is String) { addWarning(warnings, skipped, location, "non-string Clash rule is not supported"); continue }
                val cleanRule = klImportSanitizedScalar(o)
                if (cleanRule.isEmpty()) continue
                val fields = mihomoTopLevelFields(cleanRule)

                // mihomo named sub-rules: SUB-RULE,<name> is expanded in place.
                val isSubRule = fields.isNotEmpty() && fields[0].uppercase() == "SUB-RULE"
                if (isSubRule) {
                    if (subRulesMap == null) {
                        addWarning(warnings, skipped, location, "mihomo SUB-RULE has no sub-rules mapping and was skipped")
                    } else {
                        // Arguments are passed by position: nameMap as the name map,
                        // generatedRuleProviders for rule providers created along the way, then
                        // the location, the warning-text list, the warning-key list and the [Rule]
                        // output list. Each top-level reference starts at depth 0 with an empty
                        // cycle set.
                        expandMihomoSubRuleReference(cleanRule, null, subRulesMap, nameMap, generatedRuleProviders,
                            location, warnings, skipped, rules, 0, HashSet())
                    }
                    continue
                }

                // if the rule is `RULE-SET,<inline-provider-name>,<policy>[,no-resolve]`
                // where that provider was kept as inline, expand its payload
                // directly into rule lines bound to that same policy
                if (fields.size >= 3 && fields[0].uppercase() == "RULE-SET") {
                    val patternName = fields[1].trim()
                    val inlineProvider = inlineRulePatterns[patternName]
                    if (inlineProvider != null) {
                        val policyName = resolvedPolicyReference(fields[2].trim(), nameMap)
                        // Any fourth field containing "no-resolve" sets the flag; it only affects
                        // the ipcidr entries that the expansion writes.
                        val noResolve = fields.size > 3 && fields[3].lowercase().contains("no-resolve")
                        expandInlineRuleProvider(inlineProvider, patternName, policyName, noResolve, rules,
                            location, warnings, skipped)
                        continue
                    }
                }

                // By position, generatedRuleProviders collects the GEOSITE/GEOIP providers created
                // by the conversion, nameMap resolves policy names, and the last two lists receive
                // warning text and keys.
                val rulePayload = mihomoRuleLine(cleanRule, location, generatedRuleProviders, nameMap, warnings, skipped)
                if (rulePayload.isNullOrEmpty()) continue

                appendRuleLine(rulePayload, rules, location, warnings, skipped)
            }
        }

        // 7) TUN -> [General] hijack-dns and included/excluded routes. The
        //    remaining TUN options are decided by the Network Extension and
        //    are reported as warnings instead of being converted.
        val tun = root["tun"] as? Map<*, *>
        // tun.stack is reported even when the rest of the TUN block converts.
        if (tun?.get("stack") != null) {
            addWarning(warnings, skipped, "tun.stack", "Clash TUN stack option cannot be mapped by this converter")
        }
        if (tun != null) {
            val dnsHijack = values(tun["dns-hijack"]).takeIf { it.isNotEmpty() }
            if (dnsHijack != null) {
                // "any:53" is rewritten to "*:53"; any other entry is copied unchanged.
                val normalized = dnsHijack.map { raw ->
                    if (raw.startsWith("any:", ignoreCase = true)) "*${raw.substring(3)}" else raw
                }
                general.add("hijack-dns = " + normalized.joinToString(", "))
            }

            val routeAddress = values(tun["route-address"]).takeIf { it.isNotEmpty() }
            if (routeAddress != null) general.add("tun-included-routes = " + routeAddress.joinToString(", "))

            val routeExcludeAddress = values(tun["route-exclude-address"]).takeIf { it.isNotEmpty() }
            if (routeExcludeAddress != null) general.add("tun-excluded-routes = " + routeExcludeAddress.joinToString(", "))

            // Every one of these options that is present is flagged rather than silently dropped.
            val unsupportedTunOptions = listOf("auto-route", "auto-detect-interface", "auto-redirect", "mtu",
                "strict-route", "endpoint-independent-nat", "device", "inet4-address", "inet6-address", "udp-timeout", "gso")
            for (option in unsupportedTunOptions) {
                if (tun[option] != null) {
                    addWarning(warnings, skipped, "tun.$option",
                        "Clash TUN option '$option' is decided by the Network Extension in KLNEKit and was dropped")
                }
            }
        }

        // rule providers generated while converting the rules, sorted by name
        for (pName in generatedRuleProviders.keys.sorted()) {
            ruleProviderLines.add(generatedRuleProviders.getValue(pName))
        }

        // This runs after the TUN step, so a dns-hijack list already written there suppresses the
        // default line.
        addDNSHijackIfWanted(hasDnsProxy, general)

        val out = StringBuilder()
        // Warnings are placed next to their section by key prefix: dns. warnings go under
        // [General], and general., tun. and names: warnings follow it as separate comment blocks.
        appendSection(out, "General", general, warnings, "dns.")
        appendWarnings(out, warnings, "general.")
        appendWarnings(out, warnings, "tun.")
        appendWarnings(out, warnings, "names:")
        appendSection(out, "Proxy", proxies, warnings, "proxies")
        appendSection(out, "Proxy Provider", proxyProviderSection, warnings, "proxy-providers")
        appendSection(out, "ProxyGroup", groups, warnings, "proxy-groups")
        appendSection(out, "Rule Provider", ruleProviderLines, warnings, "rule-providers")
        appendSection(out, "Rule", rules, warnings, "rules")

        // [Host] is written only when it has entries, and it comes after [Rule].
        if (hosts.isNotEmpty()) appendSection(out, "Host", hosts, warnings, "hosts")

        // warnings not claimed by any of the sections above
        appendUnclaimedWarnings(out, warnings,
            listOf("dns.", "general.", "tun.", "names:", "proxies", "proxy-providers", "proxy-groups", "rule-providers", "rules", "hosts", "sub-rules"))

        // warnings and skipped continue as the result's message and key lists.
        return finalize(out.toString(), warnings, skipped, errors, KLConfigImportFormat.CLASH_YAML)
    }

    /* ------------------------ native pass-through ------------------------ */

    private fun importNative(source: String?, warnings: List<String>, skipped: List<String>, errors: List<String>): KLConfigImportResult {
        // Native text is returned unparsed with a null configuration; no validation happens here.
        return KLConfigImportResult(null, source, warnings, skipped, errors, KLConfigImportFormat.NATIVE)
    }

    /**
     * Converts a sing-box JSON profile, comments allowed. Outbound and endpoint tags are
     * registered as policy names first. Then DNS servers and rules, inbounds, the clash API, the
     * log level, outbounds, endpoints, rule sets and route rules are converted. DNS rules that
     * wait on a rule set are resolved last, once it is known which sets were imported.
     */
    private fun importSingBoxJson(
        text: String,
        warnings: MutableList<String>,
        notes: MutableList<String>,
        errors: MutableList<String>
    ): KLConfigImportResult {
        if (text.isBlank()) {
            errors.add("sing-box JSON parse failed: root is not a mapping")
            return KLConfigImportResult(null, null, warnings, notes, errors, KLConfigImportFormat.SINGBOX_JSON)
        }
        val root: JsonElement = try {
            // Comments are removed before parsing, and a parse failure is reported with the
            // parser's message.
            JsonParser.parseString(stripJSONCComments(text))
        } catch (e: Exception) {
            errors.add("sing-box JSON parse failed: " + (e.message ?: "root is not a mapping"))
            return KLConfigImportResult(null, null, warnings, notes, errors, KLConfigImportFormat.SINGBOX_JSON)
        }
        if (!root.isJsonObject) {
            errors.add("sing-box JSON parse failed: root is not a mapping")
            return KLConfigImportResult(null, null, warnings, notes, errors, KLConfigImportFormat.SINGBOX_JSON)
        }
        val config = root.asJsonObject
        // A sing-box profile needs at least one of these sections.
        val hasOutbounds = config.has("outbounds") && config.get("outbounds") is JsonArray
        val hasRoute = config.has("route") && config.get("route").isJsonObject
        val hasEndpoints = config.has("endpoints") && config.get("endpoints") is JsonArray
        if (!hasOutbounds && !hasRoute && !hasEndpoints) {
            errors.add("sing-box JSON parse failed: no outbounds, endpoints or route section \u2014 this does not look like a sing-box profile")
            return KLConfigImportResult(null, null, warnings, notes, errors, KLConfigImportFormat.SINGBOX_JSON)
        }
        addTemplatePlaceholderWarning(text, warnings, notes)
        val generalLines = ArrayList<String>()
        val proxyLines = ArrayList<String>()
        val groupLines = ArrayList<String>()
        val ruleProviderLines = ArrayList<String>()
        val ruleLines = ArrayList<String>()
        val hostLines = ArrayList<String>()
        // Inline rule sets become their own "[Ruleset <tag>]" sections rather than [Rule Provider]
        // lines.
        val inlineRuleSets = ArrayList<Pair<String, List<String>>>()
        val ruleProviderNames = LinkedHashSet<String>()
        // Collects every set that produced a section or a provider line, for the pending DNS
        // [Host] entries.
        val importedRuleSetTags = LinkedHashSet<String>()
        val pendingSetHosts = ArrayList<SbPendingSetHostEntry>()
        val wireGuardSections = ArrayList<Pair<String, List<String>>>()
        val wireGuardSectionNames = LinkedHashSet<String>()
        val tailscaleLines = ArrayList<String>()
        // Maps each sing-box tag to the policy name written for it; DIRECT, REJECT and TAILSCALE
        // stand in for the built-ins.
        val policyNames = LinkedHashMap<String, String>()

        val routeRules = obj(config, "route")?.let { array(it, "rules") } ?: emptyList()
        // hijackDns starts true when any route rule has the action hijack-dns, and a dns-type
        // outbound also sets it below. In either case the default hijack-dns line is added once at
        // the end.
        var hijackDns = routeRules.any { it.isJsonObject && string(it.asJsonObject, "action").lowercase(Locale.ROOT) == "hijack-dns" }

        // First pass: claim policy names for every tagged outbound.
        array(config, "outbounds")?.let { outbounds ->
            for (outbound in outbounds) {
                if (!outbound.isJsonObject) continue
                val fields = outbound.asJsonObject
                val tag = string(fields, "tag")
                if (tag.isEmpty()) continue
                // block maps to REJECT, dns and direct map to DIRECT, and every other tag is
                // sanitized and registered. Groups are registered here too, since selector and
                // urltest are outbounds.
                when (string(fields, "type").lowercase(Locale.ROOT)) {
                    "block" -> policyNames[tag] = "REJECT"
                    "dns" -> {
                        policyNames[tag] = "DIRECT"
                        hijackDns = true
                    }
                    "direct" -> policyNames[tag] = "DIRECT"
                    else -> sanitizedPolicyName(tag, policyNames, warnings)
                }
            }
        }

        // Only the first tailscale endpoint is claimed as the TAILSCALE policy.
        array(config, "endpoints")?.let { endpoints ->
            var tailscaleClaimed = false
            for (endpoint in endpoints) {
                if (!endpoint.isJsonObject) continue
                val fields = endpoint.asJsonObject
                val tag = string(fields, "tag")
                if (tag.isEmpty()) continue
                // A later tailscale endpoint is not registered, so references to it keep the raw
                // tag and stay unresolved. A non-tailscale endpoint is registered unless its tag
                // already reads as a built-in name.
                if (string(fields, "type").lowercase(Locale.ROOT) == "tailscale") {
                    if (!tailscaleClaimed) {
                        policyNames[tag] = "TAILSCALE"
                        tailscaleClaimed = true
                    }
                } else {
                    val normalized = normalizedPolicyName(tag)
                    if (normalized != "DIRECT" && normalized != "REJECT") {
                        sanitizedPolicyName(tag, policyNames, warnings)
                    }
                }
            }
        }

        val dns = obj(config, "dns")
        if (dns != null) {
            // Maps each tagged, convertible DNS server to its [Host] value, so that DNS rules
            // naming a server by tag can be turned into [Host] lines.
            val dnsHostValues = LinkedHashMap<String, String>()
            val servers = array(dns, "servers")
            if (servers != null) {
                val generalEntriesByTag = LinkedHashMap<String, SbGeneralDNSEntry>()
                var generalEntry: SbGeneralDNSEntry? = null
                servers.forEachIndexed { index, server ->
                    val path = "dns.servers[$index]"
                    val serverTag = if (server.isJsonObject) string(server.asJsonObject, "tag") else ""
                    val general = singBoxDNSGeneralKey(server)
                    if (general != null && general.second.isNotEmpty()) {
                        val key = general.first
                        val value = general.second
                        val detour = if (server.isJsonObject) string(server.asJsonObject, "detour") else ""
                        // A detour other than direct is carried as a "#proxy=<policy>" suffix with
                        // spaces escaped as %20, e.g. detour "My Proxy" gives "#proxy=My%20Proxy".
                        val proxySuffix = if (detour.isNotEmpty() && detour.lowercase(Locale.ROOT) != "direct") {
                            "#proxy=" + resolvedPolicyReference(detour, policyNames).replace(" ", "%20")
                        } else {
                            ""
                        }
                        val entry = SbGeneralDNSEntry(key, value + proxySuffix, path)
                        if (serverTag.isNotEmpty()) {
                            generalEntriesByTag[serverTag] = entry
                            dnsHostValues[serverTag] = sbHostValueForDNSKey(key, value, proxySuffix, path, warnings, notes)
                        }
                        // The first server in the list is the default unless dns.final names
                        // another. Only a server that converted, or a local one, can serve as
                        // either.
                        if (index == 0) {
                            generalEntry = entry
                        }
                        return@forEachIndexed
                    }
                    // A local server becomes the system resolver, both as a tagged [Host] target
                    // and as a possible default.
                    if (sbDNSServerEntryIsLocal(server)) {
                        val entry = SbGeneralDNSEntry("dns-server", "system", null)
                        if (serverTag.isNotEmpty()) {
                            dnsHostValues[serverTag] = "server:system"
                            generalEntriesByTag[serverTag] = entry
                        }
                        if (index == 0) {
                            generalEntry = entry
                        }
                    } else {
                        addWarning(warnings, notes, path, "resolver is not a kind KLNEKit can dial and was dropped")
                    }
                }
                val finalTag = string(dns, "final")
                if (finalTag.isNotEmpty()) {
                    // When final names a tag that did not convert, generalEntry becomes null, and
                    // the warning below explains that no default resolver is written.
                    generalEntry = generalEntriesByTag[finalTag]
                }
                val dnsEntry = generalEntry
                if (dnsEntry != null) {
                    generalLines.add("${dnsEntry.key} = ${dnsEntry.value}")
                } else if (finalTag.isNotEmpty() || servers.isNotEmpty()) {
                    addWarning(
                        warnings, notes, "dns.final",
                        if (finalTag.isNotEmpty()) {
                            "dns.final names '$finalTag', which is not a resolver KLNEKit can dial; names no DNS rule covers use Chute's default resolver"
                        } else {
                            "the first DNS server is not a resolver KLNEKit can dial; names no DNS rule covers use Chute's default resolver"
                        }
                    )
                }
            }
            array(dns, "rules")?.forEachIndexed { index, rule ->
                val path = "dns.rules[$index]"
                if (!rule.isJsonObject) {
                    addWarning(warnings, notes, path, "DNS rule is not a mapping and was dropped")
                } else {
                    // DNS rules only see the tag-to-value map built above. A rule that names an
                    // untagged or dropped server is reported by sbAppendHostLinesForDNSRule.
                    sbAppendHostLinesForDNSRule(rule.asJsonObject, dnsHostValues, hostLines, pendingSetHosts, path, warnings, notes)
                }
            }
        }

        array(config, "inbounds")?.forEachIndexed { index, inbound ->
            if (!inbound.isJsonObject) return@forEachIndexed
            val fields = inbound.asJsonObject
            val type = string(fields, "type").lowercase(Locale.ROOT)
            val listenPort = string(fields, "listen_port")
            val listen = string(fields, "listen")
            // Inbounds without a positive listen_port are ignored silently, and a tun inbound is
            // skipped without a warning.
            if (listenPort.isEmpty() || (listenPort.toIntOrNull() ?: 0) <= 0) return@forEachIndexed
            when (type) {
                "tun" -> return@forEachIndexed
                "http" -> generalLines.add("port = $listenPort")
                "mixed" -> {
                    generalLines.add("port = $listenPort")
                    addWarning(
                        warnings, notes, "inbounds[$index]",
                        "a mixed inbound became the HTTP listener; KLNEKit needs a separate socks-port for SOCKS5"
                    )
                }
                "socks" -> generalLines.add("socks-port = $listenPort")
                else -> {
                    addWarning(warnings, notes, "inbounds[$index]", "inbound type '$type' has no KLNEKit equivalent")
                    return@forEachIndexed
                }
            }
            // Any non-empty listen address other than the two loopback forms turns on
            // allow-wifi-access. The line may be written more than once when several inbounds
            // qualify.
            if (listen.isNotEmpty() && listen != "127.0.0.1" && listen != "::1") {
                generalLines.add("allow-wifi-access = true")
            }
        }

        val experimental = obj(config, "experimental")
        if (experimental != null) {
            val clashApi = experimental.get("clash_api")
            if (clashApi != null && clashApi.isJsonObject) {
                val fields = clashApi.asJsonObject
                string(fields, "external_controller").takeIf { it.isNotEmpty() }?.let {
                    generalLines.add("external-http-controller = $it")
                }
                string(fields, "secret").takeIf { it.isNotEmpty() }?.let {
                    generalLines.add("external-http-secret = $it")
                }
                if (fields.has("external_ui")) {
                    generalLines.add("external-http-ui = true")
                }
            } else if (clashApi != null && !clashApi.isJsonNull) {
                addWarning(warnings, notes, "experimental.clash_api", "clash_api is not a mapping and was ignored")
            }
        }

        val log = obj(config, "log")
        if (log != null) {
            val levels = mapOf(
                "panic" to "fatal", "fatal" to "fatal", "error" to "fatal",
                "warn" to "warning", "info" to "info", "debug" to "verbose",
                "trace" to "verbose"
            )
            // sing-box levels fold onto fewer KLNEKit levels: panic, fatal and error become fatal,
            // warn becomes warning, and debug and trace become verbose. Unknown levels write
            // nothing.
            levels[string(log, "level").lowercase(Locale.ROOT)]?.let {
                generalLines.add("loglevel = $it")
            }
        }

        // ShadowTLS outbounds by tag, for outbounds that detour through them.
        val shadowTlsByTag = LinkedHashMap<String, JsonObject>()
        // This separate pass runs before conversion, so an outbound can detour through a shadowtls
        // outbound that is listed after it.
        array(config, "outbounds")?.let { outbounds ->
            for (outbound in outbounds) {
                if (!outbound.isJsonObject) continue
                val fields = outbound.asJsonObject
                val tag = string(fields, "tag")
                if (string(fields, "type").lowercase(Locale.ROOT) == "shadowtls" && tag.isNotEmpty()) {
                    shadowTlsByTag[tag] = fields
                }
            }
        }

        array(config, "outbounds")?.forEachIndexed { index, outbound ->
            if (!outbound.isJsonObject) return@forEachIndexed
            val fields = outbound.asJsonObject
            val type = string(fields, "type").lowercase(Locale.ROOT)
            if (type != "selector" && type != "urltest") {
                // Clear the unwritable-value note, then check whether this conversion set it.
                kLPolicyTakeUnwritableValueNote()
                val line = convertSingBoxOutbound(fields, warnings, notes, "outbounds[$index]", policyNames, shadowTlsByTag)
                // When the note was set during this conversion, the returned line is discarded and
                // the node is reported instead of added.
                if (kLPolicyTakeUnwritableValueNote() && line != null) {
                    addWarning(
                        warnings, notes, "outbounds[$index]",
                        "one of its values holds both kinds of quote, or needs quoting and ends in a backslash, and cannot be written into a policy line; the node was left out"
                    )
                } else if (line != null) {
                    proxyLines.add(line)
                    KLProviderPayloadConverter.noteOptionsNotHonoured(line, "outbounds[$index]", warnings)
                }
            } else {
                // selector and urltest outbounds become [ProxyGroup] lines through
                // singBoxGroupLine rather than proxies.
                singBoxGroupLine(fields, "outbounds[$index]", warnings, notes, policyNames)?.let {
                    groupLines.add(it)
                }
            }
        }

        array(config, "endpoints")?.forEachIndexed { index, endpoint ->
            if (!endpoint.isJsonObject) return@forEachIndexed
            val fields = endpoint.asJsonObject
            var type = string(fields, "type").lowercase(Locale.ROOT)
            val tag = string(fields, "tag")
            // The endpoint's policy name comes from the registration pass; the first tailscale
            // endpoint resolves to TAILSCALE.
            val policy = resolvedPolicyReference(tag, policyNames)
            val path = "endpoints[$index]"
            if (type == "wireguard") {
                if (truthy(fields.get("system"))) {
                    addWarning(
                        warnings, notes, path,
                        "a system WireGuard interface is not supported by KLNEKit; configure private_key directly"
                    )
                } else {
                    val privateKey = string(fields, "private_key")
                    val peers = array(fields, "peers")?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: emptyList()
                    val peer = peers.firstOrNull()
                    val address = peer?.let { string(it, "address") } ?: ""
                    val port = peer?.let { string(it, "port") } ?: ""
                    val publicKey = peer?.let { string(it, "public_key") } ?: ""
                    // tag, private_key and the first peer's address, port and public_key must all
                    // be present. Otherwise one warning names all of them and no section is
                    // written.
                    if (policy.isNotEmpty() && privateKey.isNotEmpty() && peer != null &&
                        address.isNotEmpty() && port.isNotEmpty() && publicKey.isNotEmpty()
                    ) {
                        if (peers.size > 1) {
                            addWarning(
                                warnings, notes, "$path.peers",
                                "KLNEKit configures a single WireGuard peer; ${peers.size - 1} extra peer(s) were dropped"
                            )
                        }
                        val allowedIps = values(peer.get("allowed_ips"))
                        val sectionName = sbWireGuardSectionName(policy, wireGuardSectionNames)
                        val sectionLines = arrayListOf(
                            "server = $address", "port = $port",
                            "private-key = $privateKey", "peer-public-key = $publicKey"
                        )
                        val selfAddresses = sbSelfAddresses(fields.get("address"))
                        selfAddresses["v4"]?.let { sectionLines.add("self-ip = $it") }
                        selfAddresses["v6"]?.let { sectionLines.add("self-ip-v6 = $it") }
                        string(peer, "pre_shared_key").takeIf { it.isNotEmpty() }?.let {
                            sectionLines.add("preshared-key = $it")
                        }
                        // The keepalive interval may be a number or a duration string such as
                        // "25s"; singBoxDurationSeconds converts it to whole seconds.
                        singBoxDurationSeconds(peer.get("persistent_keepalive_interval"))?.takeIf { it.isNotEmpty() }?.let {
                            sectionLines.add("keepalive = $it")
                        }
                        string(fields, "mtu").takeIf { it.isNotEmpty() }?.let {
                            sectionLines.add("wg-mtu = $it")
                        }
                        // reserved is written as a comma-joined list, e.g. [1, 2, 3] gives
                        // "reserved = 1,2,3". An array with any unreadable entry writes nothing.
                        sbJoinedReserved(peer.get("reserved")).takeIf { it.isNotEmpty() }?.let {
                            sectionLines.add("reserved = $it")
                        }
                        if (allowedIps.isNotEmpty()) {
                            sectionLines.add("allowed-ips = " + allowedIps.joinToString(", "))
                        }
                        wireGuardSections.add(sectionName to sectionLines)
                        val detour = string(fields, "detour")
                        val detourPolicy = if (detour.isNotEmpty()) resolvedPolicyReference(detour, policyNames) else ""
                        var line = "$policy = wireguard, section-name=$sectionName"
                        // A detour to another policy is carried as underlying-proxy; DIRECT needs
                        // no entry.
                        if (detourPolicy.isNotEmpty() && !detourPolicy.equals("DIRECT", ignoreCase = true)) {
                            line += ", underlying-proxy=" + kLPolicyQuotedName(detourPolicy)
                        }
                        proxyLines.add(line)
                    } else {
                        addWarning(
                            warnings, notes, path,
                            "wireguard endpoint requires tag, private_key and a peer with address, port and public_key"
                        )
                    }
                }
            } else if (type == "tailscale") {
                // Only the endpoint that claimed TAILSCALE writes the [Tailscale] section, and
                // only once.
                if (policyNames[tag] == "TAILSCALE" && tailscaleLines.isEmpty()) {
                    val detour = string(fields, "detour")
                    val detourPolicy = if (detour.isNotEmpty()) resolvedPolicyReference(detour, policyNames) else ""
                    if (detourPolicy.isNotEmpty() && !detourPolicy.equals("DIRECT", ignoreCase = true)) {
                        addWarning(
                            warnings, notes, "$path.detour",
                            "tailscale endpoint dials through '$detour', which KLNEKit's Tailscale cannot do; no [Tailscale] section was emitted and references to it are refused rather than connecting directly"
                        )
                    } else {
                        val authKey = string(fields, "auth_key")
                        val controlUrl = string(fields, "control_url")
                        if (authKey.isEmpty()) {
                            addWarning(
                                warnings, notes, path,
                                "tailscale endpoint has no auth_key; KLNEKit cannot log in interactively, so no [Tailscale] section was emitted and references to it stay unresolved"
                            )
                        } else {
                            // An unparsable control_url gives an empty host. With no control_url,
                            // or with the official control host, the auth key must start with
                            // "tskey-"; a self-hosted control server accepts any key.
                            val controlHost = runCatching { URI(controlUrl).host }.getOrNull()?.lowercase(Locale.ROOT) ?: ""
                            // The official control plane only accepts pre-authenticated keys.
                            if ((controlUrl.isEmpty() || controlHost.endsWith("tailscale.com")) && !authKey.startsWith("tskey-")) {
                                addWarning(
                                    warnings, notes, "$path.auth_key",
                                    "auth_key must be a tskey- pre-authenticated key when using the official control plane; no [Tailscale] section was emitted"
                                )
                            } else {
                                tailscaleLines.add("auth-key = $authKey")
                                if (controlUrl.isNotEmpty()) {
                                    tailscaleLines.add("control-server = $controlUrl")
                                }
                                string(fields, "hostname").takeIf { it.isNotEmpty() }?.let {
                                    tailscaleLines.add("hostname = $it")
                                }
                                string(fields, "exit_node").takeIf { it.isNotEmpty() }?.let {
                                    tailscaleLines.add("exit-node = $it")
                                }
                                // accept_routes and advertise_exit_node are written as explicit
                                // true or false, but only when present and not null.
                                if (fields.has("accept_routes") && !fields.get("accept_routes").isJsonNull) {
                                    tailscaleLines.add("accept-routes = " + if (truthy(fields.get("accept_routes"))) "true" else "false")
                                }
                                if (fields.has("advertise_exit_node") && !fields.get("advertise_exit_node").isJsonNull) {
                                    tailscaleLines.add(
                                        "advertise-exit-node = " + if (truthy(fields.get("advertise_exit_node"))) "true" else "false"
                                    )
                                }
                                values(fields.get("advertise_routes")).takeIf { it.isNotEmpty() }?.let {
                                    tailscaleLines.add("advertise-routes = " + it.joinToString(", "))
                                }
                                // Each of these options that is present is reported, and the
                                // endpoint still converts.
                                for (option in listOf("state_directory", "ephemeral", "exit_node_allow_lan_access", "udp_timeout")) {
                                    if (fields.has(option) && !fields.get(option).isJsonNull) {
                                        addWarning(
                                            warnings, notes, "$path.$option",
                                            "tailscale option '$option' has no KLNEKit equivalent and was dropped"
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else {
                    addWarning(
                        warnings, notes, path,
                        "KLNEKit runs one Tailscale instance per profile; this second tailscale endpoint was dropped and references to it stay unresolved"
                    )
                }
            } else {
                if (type.isEmpty()) {
                    type = "(missing)"
                }
                addWarning(
                    warnings, notes, path,
                    "endpoint type '$type' has no KLNEKit equivalent; references to it stay unresolved"
                )
            }
        }

        val route = obj(config, "route")
        if (route != null) {
            val httpClientDetours = LinkedHashMap<String, String>()
            // http_clients are read into a tag-to-detour map, which decides the outbound that
            // downloads each remote rule set.
            array(config, "http_clients")?.let { httpClients ->
                for (client in httpClients) {
                    if (!client.isJsonObject) continue
                    val tag = string(client.asJsonObject, "tag")
                    if (tag.isNotEmpty()) {
                        httpClientDetours[tag] = string(client.asJsonObject, "detour")
                    }
                }
            }
            var defaultHttpClient = string(route, "default_http_client")
            if (defaultHttpClient.isEmpty()) {
                // Without default_http_client, the first declared client is the default.
                defaultHttpClient = httpClientDetours.keys.firstOrNull() ?: ""
            }
            val finalOutbound = string(route, "final")
            array(route, "rule_set")?.forEachIndexed { index, item ->
                if (!item.isJsonObject) return@forEachIndexed
                val ruleSet = item.asJsonObject
                val path = "route.rule_set[$index]"
                val tag = string(ruleSet, "tag")
                // An inline rule_set becomes a "[Ruleset <tag>]" section of headless-rule payload
                // lines. It counts as imported even when no rule converted and the set matches
                // nothing.
                if (string(ruleSet, "type").lowercase(Locale.ROOT) == "inline") {
                    if (tag.isEmpty()) {
                        addWarning(warnings, notes, path, "rule_set requires a tag")
                    } else {
                        val payload = ArrayList<String>()
                        array(ruleSet, "rules")?.forEachIndexed { ruleIndex, rule ->
                            val rulePath = "$path.rules[$ruleIndex]"
                            if (!rule.isJsonObject) {
                                addWarning(warnings, notes, rulePath, "inline rule is not a mapping and was dropped")
                            } else {
                                KLProviderPayloadConverter.singBoxPayloadLinesForHeadlessRule(rule.asJsonObject) { message ->
                                    addWarning(warnings, notes, rulePath, message)
                                }?.let { payload.addAll(it) }
                            }
                        }
                        if (payload.isEmpty()) {
                            addWarning(
                                warnings, notes, path,
                                "inline rule_set '$tag' has no convertible rule; references to it match nothing"
                            )
                        }
                        inlineRuleSets.add(tag to payload)
                        importedRuleSetTags.add(tag)
                    }
                } else {
                    // The download outbound is chosen by importSingBoxSetDetour and then resolved
                    // by downloadPolicyReference, so a DIRECT or empty choice adds no policy=.
                    // ruleProviderNames collects the tags that failed, which route rules then
                    // consult.
                    val line = singBoxRuleProviderLine(
                        ruleSet, path, warnings, notes, ruleProviderNames,
                        downloadPolicyReference(
                            importSingBoxSetDetour(httpClientDetours, warnings, notes, finalOutbound, defaultHttpClient, ruleSet, path),
                            policyNames
                        )
                    )
                    if (line != null) {
                        ruleProviderLines.add(line)
                        importedRuleSetTags.add(tag)
                    }
                }
            }
            // Route rules are converted after all rule sets so that failed set tags are known.
            // Non-object rules are skipped without a warning.
            array(route, "rules")?.forEachIndexed { index, rule ->
                if (rule.isJsonObject) {
                    appendSingBoxRouteRules(rule.asJsonObject, ruleLines, warnings, notes, "route.rules[$index]", ruleProviderNames, policyNames)
                }
            }
            // route.final becomes a trailing FINAL rule, validated like every other rule line.
            val finalPolicy = resolvedPolicyReference(string(route, "final"), policyNames)
            if (finalPolicy.isNotEmpty()) {
                appendRuleLine("FINAL,$finalPolicy", ruleLines, "route.final", warnings, notes)
            }
        }

        // DNS rules that name a rule_set only become [Host] lines once that set was imported.
        for (entry in pendingSetHosts) {
            if (!importedRuleSetTags.contains(entry.tag)) {
                addWarning(
                    warnings, notes, entry.sourcePath,
                    "the DNS rule naming rule_set '${entry.tag}' was dropped because that set could not be imported"
                )
                continue
            }
            // Each pending entry becomes "RULE-SET:<tag> = <value>". It is validated with KLHost
            // and de-duplicated against lines already written.
            val hostLine = "RULE-SET:${entry.tag} = ${entry.value}"
            if (runCatching { KLHost(hostLine) }.isFailure) {
                addWarning(
                    warnings, notes, entry.sourcePath,
                    "[Host] entry '$hostLine' is not accepted by KLNEKit and was skipped"
                )
            } else if (!hostLines.contains(hostLine)) {
                hostLines.add(hostLine)
            }
        }

        addDNSHijackIfWanted(hijackDns, generalLines)
        val builder = StringBuilder()
        // Sections are written in this order: [General] with the dns. warnings, [Host], separate
        // warning blocks, [Proxy] with the outbound warnings, the WireGuard and Tailscale blocks,
        // groups, providers, inline rule sets, and finally [Rule].
        appendSection(builder, "General", generalLines, warnings, "dns.")
        if (hostLines.isNotEmpty()) {
            appendSection(builder, "Host", hostLines, emptyList(), "")
        }
        appendWarnings(builder, warnings, "experimental.")
        appendWarnings(builder, warnings, "inbounds")
        appendWarnings(builder, warnings, "names:")
        appendSection(builder, "Proxy", proxyLines, warnings, "outbounds")
        appendWarnings(builder, warnings, "endpoints")
        for ((sectionName, lines) in wireGuardSections) {
            appendSection(builder, "WireGuard $sectionName", lines, emptyList(), "")
        }
        if (tailscaleLines.isNotEmpty()) {
            appendSection(builder, "Tailscale", tailscaleLines, emptyList(), "")
        }
        // Group warnings are keyed outbounds[i], so the [Proxy] section above has already claimed
        // them.
        appendSection(builder, "ProxyGroup", groupLines, warnings, "outbound-groups")
        appendSection(builder, "Rule Provider", ruleProviderLines, warnings, "route.rule_set")
        for ((tag, lines) in inlineRuleSets) {
            appendSection(builder, "Ruleset $tag", lines, emptyList(), "")
        }
        appendSection(builder, "Rule", ruleLines, warnings, "route.rules")
        appendWarnings(builder, warnings, "route.final")
        appendUnclaimedWarnings(
            builder, warnings,
            listOf("dns.", "experimental.", "inbounds", "names:", "outbounds", "endpoints", "outbound-groups", "route.")
        )
        return finalize(builder.toString(), warnings, notes, errors, KLConfigImportFormat.SINGBOX_JSON)
    }

    /**
     * Picks the outbound tag a remote rule set is downloaded through, in this order. First an
     * inline http_client object's detour. Then a named http_client's detour from policyMap (the
     * http_clients tag-to-detour map), or fmToken (route.final) with a warning when the name is
     * unknown. Then download_detour. Finally, with no default client (field empty), route.final;
     * otherwise the default client's detour. Example: client "cdn" declared with detour "proxyA"
     * yields "proxyA".
     */
    private fun importSingBoxSetDetour(policyMap: MutableMap<String, String>, warnings: MutableList<String>,
                                       droppedRules: MutableList<String>, fmToken: String, field: String, set: JsonObject,
                                       path: String): String {
        val fetchClient = set.get("http_client")
        return if (fetchClient is JsonObject)
            string(fetchClient, "detour")
        else
            (if (fetchClient is JsonPrimitive) stringValue(fetchClient) else "").takeIf { clientName -> clientName.isNotEmpty() }?.let { clientName ->
                policyMap[clientName] ?: run {
                    addWarning(warnings, droppedRules, "$path.http_client", """http_client '$clientName' is not defined in http_clients; the set is fetched through the default outbound""")
                    fmToken
                }
            } ?: string(set, "download_detour").takeIf { detourName -> detourName.isNotEmpty() } ?:
                if (field.isEmpty()) fmToken else policyMap[field].orEmpty()
    }
    

    /**
     * Records a rule-set failure through addWarning, with the path as key.
     */
    private fun singBoxSetFailureWarning(warnings: MutableList<String>, droppedRules: MutableList<String>, path: String, reason: String) {
        addWarning(warnings, droppedRules, path, reason)
    }
    

    /**
     * Leading-integer parsing: "720s" means 720. Takes the leading signed digit
     * run; 0 when the string has no integer prefix.
     */
    private fun leadingInteger(text: String?): Long = text?.trim()?.let { numeric ->
        """^[+-]?\d+""".toRegex().find(numeric)?.value?.toLongOrNull()
    } ?: 0L
    

    /** mihomo's +. domain style is a wildcard for the apex domain and all subdomains;
     * in domain patterns KLNEKit's equivalent shape is *.domain. */
    private fun mihomoDomainPattern(pattern: String): String {
        // Only a leading "+." is rewritten: "+.a.b" gives "*.a.b", while ".a.b" and "*.a.b" pass
        // through unchanged; surrounding spaces are trimmed.
        val domainPattern = pattern.trim()
        return if (domainPattern.startsWith("+.")) "*." + domainPattern.substring(2) else domainPattern
    }
    

    /** Names are percent-decoded with '+' kept literal (as %2B).
     * When decoding throws, the raw name stands in its place. */
    private fun mihomoFragmentName(name: String): String =
        runCatching { URLDecoder.decode(name.replace("+", "%2B"), Charsets.UTF_8.name()) }.getOrDefault(name)
    

    /** Maps one mihomo nameserver entry to a [Host] DNS value; null when it has no usable address. */
    private fun mihomoHostDNSValue(value: String): String? = mihomoDNSGeneralKey(value)
            ?.takeIf { dns -> dns.second.isNotEmpty() }
            ?.let { dns ->
                when (dns.first) {
                    "dns-server" -> "server:" + dns.second
                    "doh", "doh3" -> "${dns.first}:${dns.second.removePrefix("https://")}"
                    else -> "${dns.first}:${dns.second}"
                }
            }

    /**
     * A [Host] server list with several resolvers is imported as one combined
     * host-specific server, but that combined value can only hold plain hosts and
     * DoH resolvers. When any other protocol appears in the list, only the first
     * usable resolver is kept and a warning is recorded.
     */
    private fun mihomoHostDNSValueForResolvers(values: List<Any?>, path: String, droppedRules: MutableList<String>,
                                               warnings: MutableList<String>): String? {
        if (values.isEmpty()) return null
        return if (values.size == 1)
            mihomoHostDNSValue(stringValue(values.first()))
        else {
            val combined = ArrayList<String>()
            var combinable = true
            for (value in values) {
                val resolver = mihomoDNSGeneralKey(stringValue(value))
                if (resolver == null || resolver.first != "dns-server" && resolver.first != "doh") {
                    combinable = false
                    break
                }
                combined.add(resolver.second)
            }
            if (combinable && combined.isNotEmpty())
                "server:" + combined.joinToString(", ")
            else {
                // The fallback keeps the first member that converts on its own. The warning is
                // recorded only when such a member exists; otherwise null goes back and the caller
                // reports the whole entry.
                val usableValue = values.firstNotNullOfOrNull { value ->
                    mihomoHostDNSValue(stringValue(value))?.takeIf { resolver -> resolver.isNotEmpty() }
                }
                if (usableValue != null)
                    addWarning(droppedRules, warnings, path, "a [Host] server list holds plain and DoH resolvers only; DoT/DoQ/DoH3 members cannot be listed, so only the first usable resolver was kept")
                usableValue
            }
        }
    }

    /** Converts one rule; a new converter warning that is not tagged with a rules[ index is re-filed under this path. */
    private fun mihomoRuleLine(lineStr: String, path: String, proxyMap: MutableMap<String, String>, providerMap: Map<String, String>,
                               droppedRules: MutableList<String>, warnings: MutableList<String>): String? {
        // Counts messages before the conversion so that only a message convertClashRule itself
        // added is examined. By position, the third argument goes to convertClashRule as the
        // generated rule-set map and the fourth as the policy-name map. The sixth list collects
        // convertClashRule's messages; a message not tagged "rules[" is taken off it and re-added
        // through addWarning, its text going to the fifth list and the path to the sixth.
        val rawWarningCount = warnings.size
        val convertedRule = convertClashRule(lineStr, warnings, proxyMap, providerMap)?.removePrefix("[Rule]\n")
        if (warnings.size > rawWarningCount) {
            val rawWarning = warnings.last()
            if (!rawWarning.startsWith("rules[")) {
                warnings.removeAt(warnings.lastIndex)
                addWarning(droppedRules, warnings, path, rawWarning)
            }
        }
        // The leading "[Rule]" header line is removed, and a null or empty result becomes null, so
        // callers can skip with a single check.
        return convertedRule.orEmpty().takeIf { rule -> rule.isNotEmpty() }
    }

    /**
     * A SUB-RULE condition has no policy of its own. AND/OR/NOT conditions pass
     * through unchanged; any other condition is converted with a placeholder
     * DIRECT policy as third field, which is removed again afterwards. An empty
     * or malformed condition is skipped with a warning.
     */
    private fun mihomoSubRuleCondition(condition: String, proxyMap: Map<String, String>, providerMap: MutableMap<String, String>, path: String,
                                       droppedRules: MutableList<String>, warnings: MutableList<String>): String? {
        // Outer parentheses are stripped first, so "((NETWORK,udp))" is read as "NETWORK,udp".
        val trimmedCondition = mihomoStrippingOuterParentheses(condition)
        if (trimmedCondition.isEmpty()) {
            addWarning(droppedRules, warnings, path, "SUB-RULE condition is empty and was skipped")
            return null
        }
        val conditionFields = mihomoTopLevelFields(trimmedCondition)
        val logicalOperator = conditionFields.firstOrNull()?.uppercase().orEmpty()
        if (conditionFields.size < 2 || logicalOperator.isEmpty()) {
            addWarning(droppedRules, warnings, path, "SUB-RULE condition is malformed and was skipped")
            return null
        }
        val isLogicalCondition = logicalOperator == "AND" || logicalOperator == "OR" || logicalOperator == "NOT"
        if (isLogicalCondition) return trimmedCondition
        // The placeholder policy is inserted as the third field so that the condition parses as a
        // rule. "DST-PORT,53" becomes "DST-PORT,53,DIRECT", which converts to
        // "DEST-PORT,53,DIRECT"; removing field 2 then gives "DEST-PORT,53". Flags after the
        // policy, such as no-resolve, are kept.
        val pseudoRuleFields = conditionFields.toMutableList().apply { add(min(2, size), "DIRECT") }
        val pseudoRuleText = pseudoRuleFields.joinToString(",")
        // By position, the generated rule-set map and the name map are passed on to
        // mihomoRuleLine, so a GEOSITE condition can create its rule provider here too.
        val convertedRule = mihomoRuleLine(pseudoRuleText, path, providerMap, proxyMap, droppedRules, warnings) ?: return null
        val targetFields = mihomoTopLevelFields(convertedRule)
        val ruleTarget = targetFields.first().uppercase()
        if (targetFields.size >= 3 && ruleTarget != "FINAL") {
            return targetFields.filterIndexed { index, _ -> index != 2 }.joinToString(",")
        } else if (targetFields.size >= 2 && ruleTarget == "FINAL") {
            // A MATCH condition converts to FINAL and is used as the whole condition.
            return "FINAL"
        }
        return convertedRule
    }

    /**
     * Maps the built-in names regardless of case: "direct" gives DIRECT, and "reject" and "block"
     * give REJECT. Any other name is returned unchanged in its original case, and null becomes "".
     */
    private fun normalizedPolicyName(policy: String?): String = when (policy?.lowercase().orEmpty()) {
        "direct" -> "DIRECT"
        "reject", "block" -> "REJECT"
        else -> policy.orEmpty()
    }

    /**
     * Returns null when the value under key is absent or is not an JsonObject.
     */
    private fun obj(root: JsonObject, key: String): JsonObject? = (root.get(key) as? JsonObject)?.asJsonObject

    /**
     * Writes one Clash proxy-group as a [ProxyGroup] line: the type, then the members resolved
     * through policies, the root's proxies for include-all-proxies, policy-provider references for
     * use and include-all-providers, then type-specific options. The proxies parameter is the
     * profile root. Example: {name: Auto, type: url-test, proxies: [A, B], timeout: 2500} gives
     * "Auto = url-test, A, B, url=<default test URL>, timeout=3".
     */
    private fun proxyGroupLine(group: Map<String, Any?>, path: String, warnings: MutableList<String>,
                               dropped: MutableList<String>, proxies: Map<String, Any?> = emptyMap(),
                               policies: Map<String, String> = mutableMapOf()): String? {
        val rawName = stringValue(group["name"])
        // The group's own name is looked up in policies, so a renamed group is written under its
        // sanitized name.
        val name = policies[rawName] ?: rawName
        val type = stringValue(group["type"]).lowercase()
        val members = values(group["proxies"])
        val providers = values(group["use"])
        val includeAll = truthy(group["include-all"])
        val includeAllProxies = includeAll || truthy(group["include-all-proxies"])
        val includeAllProviders = includeAll || truthy(group["include-all-providers"])
        
        // A group needs a name, a type, and at least one source of members; include-all counts for
        // both proxies and providers.
        if (rawName.isEmpty() || type.isEmpty() || members.isEmpty() && providers.isEmpty() && !includeAllProxies && !includeAllProviders) {
            addWarning(warnings, dropped, path, "group name/type and at least one of proxies/use/include-all are required")
            return null
        }
        
        val kind = when (type) {
            "select" -> "select"
            "url-test" -> "url-test"
            "fallback" -> "fallback"
            "load-balance" -> "load-balance"
            "relay" -> "relay"
            else -> {
                addWarning(warnings, dropped, path, "unsupported group type $type")
                return null
            }
        }
        val parameterList = mutableListOf(kind)
        members.forEach { member ->
            when (member.uppercase()) {
                "PASS" -> addWarning(warnings, dropped, path, "mihomo's PASS member has no KLNEKit equivalent and was dropped from the group; it would otherwise reject the traffic it is meant to pass on")
                else -> parameterList.add(resolvedPolicyReference(member, policies))
            }
        }
        if (includeAllProxies) {
            val proxyList = proxies["proxies"] as? List<*> ?: emptyList<Any>()
            proxyList.forEach { proxyNode ->
                (proxyNode as? Map<*, *>)?.let { proxy ->
                    val proxyName = resolvedPolicyReference(stringValue(proxy["name"]), policies)
                    // include-all-proxies adds each proxy from the root once, skipping names
                    // already listed and proxies that resolve to the DIRECT or REJECT built-ins.
                    if (proxyName.isNotEmpty() && proxyName !in parameterList && proxyName != "DIRECT" && proxyName != "REJECT")
                        parameterList.add(proxyName)
                }
            }
        }
        // use references are added even when the provider is not declared. include-all-providers
        // then adds every remaining proxy-providers key that is not already referenced.
        parameterList.addAll(providers.map { provider -> "policy-provider:$provider" })
        if (includeAllProviders) {
            @Suppress("UNCHECKED_CAST")
            val providerMap = proxies["proxy-providers"] as? Map<String, Any?> ?: emptyMap<String, Any?>()
            providerMap.keys.forEach { providerName ->
                val policyProviderRef = "policy-provider:$providerName"
                if (providerName.isNotEmpty() && policyProviderRef !in parameterList)
                    parameterList.add(policyProviderRef)
            }
        }
        
        // parameterList holds the kind plus the members, so a relay needs at least three entries,
        // i.e. two hops.
        if (type == "relay" && parameterList.size < 3) {
            addWarning(warnings, dropped, path, "relay group has fewer than two usable members")
            return null
        }
        if (type == "url-test" || type == "fallback" || type == "load-balance") {
            // The health-check options apply to url-test, fallback and load-balance; a missing url
            // gets a default test URL.
            parameterList.add("url=" + stringValue(group["url"]).ifEmpty { "http://www.gstatic.com/generate_204" })
            stringValue(group["interval"]).takeIf { t -> t.isNotEmpty() }?.let { interval -> parameterList.add("interval=$interval") }
            // The timeout is given in milliseconds and written in whole seconds, rounded up
            stringValue(group["timeout"]).toLongOrNull()?.takeIf { t -> t > 0 }?.let { timeoutMillis ->
                parameterList.add("timeout=" + max((timeoutMillis + 999) / 1000, 1L))
            }
            // max-failed-times and expected-status are copied as given, without checking their
            // format.
            stringValue(group["max-failed-times"]).takeIf { t -> t.isNotEmpty() }?.let { maxFailedTimes -> parameterList.add("max-failed-times=$maxFailedTimes") }
            stringValue(group["expected-status"]).takeIf { t -> t.isNotEmpty() }?.let { expected -> parameterList.add("expected-status=$expected") }
            group["lazy"]?.let { lazy -> parameterList.add("lazy=" + if (truthy(lazy)) "true" else "false") }
        }
        if (type == "url-test") stringValue(group["tolerance"]).takeIf { t -> t.isNotEmpty() }?.let { tolerance -> parameterList.add("tolerance=$tolerance") }
        if (type == "load-balance") {
            val strategy = stringValue(group["strategy"]).lowercase()
            if (strategy.isNotEmpty())
                // An unknown strategy is reported and no strategy= part is written.
                if (strategy in setOf("round-robin", "consistent-hashing", "sticky-sessions"))
                    parameterList.add("strategy=$strategy")
                else
                    addWarning(warnings, dropped, "$path.strategy", "unknown load-balance strategy $strategy; falling back to round-robin")
        }
        // hidden is written as the upper-case flag HIDDEN=true; a false hidden writes nothing.
        if (truthy(group["hidden"])) parameterList.add("HIDDEN=true")
        
        // Regex filters are passed through as-is. A regex containing a comma or a
        // quote cannot be carried by the group-line format at all (its field
        // separator is the comma), so those are reported and dropped instead of
        // silently becoming something other than what was written.
        listOf("filter", "exclude-filter").forEach { key ->
            val value = stringValue(group[key])
            // Accepted filters are written in double quotes, e.g. filter (?i)hk becomes
            // filter="(?i)hk".
            if (value.isNotEmpty()) {
                if (value.contains(",") || value.contains("\""))
                    addWarning(warnings, dropped, "$path.$key", "the filter regex contains a comma or quote, which the config line format cannot carry; the filter was dropped")
                else
                    parameterList.add("$key=\"$value\"")
            }
        }
        val excludeType = stringValue(group["exclude-type"])
        if (excludeType.isNotEmpty())
            if (excludeType.contains(",") || excludeType.contains("\""))
                addWarning(warnings, dropped, "$path.exclude-type", "exclude-type contains a comma or quote, which the config line format cannot carry; it was dropped")
            else
                parameterList.add("exclude-type=$excludeType")
        // These group options have no KLNEKit counterpart; each one that is set is reported.
        listOf("disable-udp", "interface-name", "routing-mark").forEach { key ->
            if (group[key] != null)
                addWarning(warnings, dropped, "$path.$key", "group option '$key' has no KLNEKit equivalent and was dropped")
        }
        return "$name = ${parameterList.joinToString(", ")}"
    }

    /**
     * Converts a non-inline Clash proxy-provider into a [Proxy Provider] line. It carries type
     * (http by default), url or path, interval (86400 seconds by default), format (mihomo-yaml by
     * default), filters, an underlying dialer from override.dialer-proxy and a download policy
     * from proxy. Example: {type: http, url: U} gives "name = type=http, url=U, interval=86400,
     * format=mihomo-yaml". Returns null with a warning for other types or a missing url or path.
     */
    private fun proxyProviderLine(
        name: String,
        provider: Map<String, Any?>,
        sourcePath: String,
        nameMap: Map<String, String>,
        warns: MutableList<String>,
        warningKeys: MutableList<String>
    ): String? {
        if (name.isEmpty()) { addWarning(warns, warningKeys, sourcePath, "proxy-provider name is empty"); return null }
        val type = stringValue(provider["type"]).lowercase()
        val providerType = type.ifEmpty { "http" }
        if (providerType !in setOf("http", "file")) { addWarning(warns, warningKeys, sourcePath + ".type", "proxy-provider type $providerType is not supported"); return null }
        val url = stringValue(provider["url"])
        val path = stringValue(provider["path"])

        var dialer = ""
        // Only override.dialer-proxy is honoured, becoming underlying-proxy when it does not
        // resolve to DIRECT; every other override key is reported on its own.
        provider["override"]?.let { overrideValue ->
            if (overrideValue is Map<*, *>) {
                val dialerProxy = stringValue(overrideValue["dialer-proxy"])
                if (dialerProxy.isNotEmpty()) {
                    val resolved = resolvedPolicyReference(dialerProxy, nameMap)
                    if (!resolved.equals("DIRECT", ignoreCase = true)) { dialer = resolved }
                }
                for (rawKey in overrideValue.keys) {
                    val key = rawKey?.toString() ?: continue
                    if (key != "dialer-proxy") {
                        addWarning(warns, warningKeys, "$sourcePath.override.$key", "proxy-provider override '$key' has no KLNEKit equivalent and was dropped")
                    }
                }
            } else {
                addWarning(warns, warningKeys, "$sourcePath.override", "proxy-provider override is not a mapping and was ignored")
            }
        }
        // A top-level dialer-proxy on the provider is reported as dropped; only the one inside
        // override is carried.
        for (key in listOf("header", "size-limit", "health-check", "dialer-proxy")) {
            if (provider[key] != null) { addWarning(warns, warningKeys, "$sourcePath.$key", "proxy-provider option '$key' has no KLNEKit equivalent and was dropped") }
        }
        if (providerType == "http" && url.isEmpty()) { addWarning(warns, warningKeys, "$sourcePath.url", "http proxy-provider requires url"); return null }
        if (providerType == "file" && path.isEmpty()) { addWarning(warns, warningKeys, "$sourcePath.path", "file proxy-provider requires path"); return null }

        val parts = arrayListOf<String>("type=$providerType")
        if (url.isNotEmpty()) { parts.add("url=$url") }
        if (path.isNotEmpty()) { parts.add("path=$path") }
        val interval = stringValue(provider["interval"])
        parts.add("interval=${interval.ifEmpty { "86400" }}")
        val format = stringValue(provider["format"]).lowercase()
        parts.add("format=${format.ifEmpty { "mihomo-yaml" }}")
        for (key in listOf("filter", "exclude-filter")) {
            stringValue(provider[key]).takeIf { it.isNotEmpty() }?.let {
                // Unlike group filters, provider filters are written without quotes, so only a
                // comma makes them unwritable.
                if (it.contains(",")) addWarning(warns, warningKeys, "$sourcePath.$key", "the filter regex contains a comma, which the config line format cannot carry; the filter was dropped")
                else parts.add("$key=$it")
            }
        }
        if (dialer.isNotEmpty()) { parts.add("underlying-proxy=" + kLPolicyQuotedName(dialer)) }
        downloadPolicyReference(stringValue(provider["proxy"]), nameMap)?.let { parts.add("policy=" + kLPolicyQuotedName(it)) }
        return name + " = " + parts.joinToString(", ")
    }

    /**
     * An entry in nameMap takes precedence over name normalization. Empty references are returned
     * unchanged.
     */
    private fun resolvedPolicyReference(reference: String, nameMap: Map<String, String>): String {
        // Example: with nameMap {"a,b" -> "a b"}, "a,b" gives "a b". "direct" not in the map gives
        // DIRECT, and any other unmapped name is returned unchanged.
        if (reference.isEmpty()) { return reference }
        nameMap[reference]?.let { return it }
        return normalizedPolicyName(reference)
    }

    /**
     * Converts an http or file Clash rule-provider into a [Rule Provider] line. behavior defaults
     * to classical and must be domain, ipcidr or classical. Format "" and yaml become mihomo-yaml,
     * text becomes native, and other formats pass through. A binary .mrs provider is pointed at
     * the .yaml file beside it when that rewrite is allowed on this platform; otherwise it is
     * dropped.
     */
    private fun ruleProviderLine(
        name: String,
        provider: Map<String, Any?>,
        sourcePath: String,
        nameMap: Map<String, String>,
        warns: MutableList<String>,
        warningKeys: MutableList<String>
    ): String? {
        if (name.isEmpty()) { addWarning(warns, warningKeys, sourcePath, "rule-provider name is empty"); return null }
        val type = stringValue(provider["type"]).lowercase()
        val providerType = type.ifEmpty { "http" }
        if (providerType !in setOf("http", "file")) { addWarning(warns, warningKeys, "$sourcePath.type", "rule-provider type $providerType is not supported"); return null }
        val behavior = stringValue(provider["behavior"]).lowercase()
        val providerBehavior = behavior.ifEmpty { "classical" }
        if (providerBehavior !in setOf("domain", "ipcidr", "classical")) { addWarning(warns, warningKeys, "$sourcePath.behavior", "rule-provider behavior $providerBehavior is not supported"); return null }
        val url = stringValue(provider["url"])
        val path = stringValue(provider["path"])
        if (providerType == "http" && url.isEmpty()) { addWarning(warns, warningKeys, "$sourcePath.url", "http rule-provider requires url"); return null }
        if (providerType == "file" && path.isEmpty()) { addWarning(warns, warningKeys, "$sourcePath.path", "file rule-provider requires path"); return null }
        var format = stringValue(provider["format"]).lowercase()
        when (format) {
            "" -> format = "mihomo-yaml"
            "yaml" -> format = "mihomo-yaml"
            "text" -> format = "native"
        }
        // The extension test ignores the query string and fragment, so ".../set.mrs?ver=2" still
        // counts as binary.
        val urlWithoutQuery = url.substringBefore('?')
        val urlWithoutFragment = urlWithoutQuery.substringBefore('#')

        var locale = Locale.ROOT
        val pathLower = urlWithoutFragment.lowercase(locale)
        val isBinary = (format == "mrs" || pathLower.endsWith(".mrs"))
        var referenceURL = url
        if (isBinary) {
            // textFormURLForBinaryURL replaces the final .mrs with .yaml and keeps the query:
            // ".../set.mrs?ver=2" becomes ".../set.yaml?ver=2". A non-http(s) URL, or one with a
            // different extension, gives null and the provider is dropped.
            val textSibling = if (binaryRuleSetRewriteAllowed()) { textFormURLForBinaryURL(url, ".mrs", ".yaml") } else { null }
            if (textSibling == null) {
                addWarning(warns, warningKeys, "$sourcePath.format", "the binary .mrs rule format cannot be read by KLNEKit; supply the yaml/text form of this rule set instead")
                return null
            }
            referenceURL = textSibling
            addWarning(warns, warningKeys, "$sourcePath.format", "the binary .mrs rule format cannot be read by KLNEKit; the provider was pointed at the yaml payload published beside it ($referenceURL)")
            format = "mihomo-yaml"
        }
        val parts = arrayListOf<String>("type=$providerType", "behavior=$providerBehavior")
        if (referenceURL.isNotEmpty()) { parts.add("url=$referenceURL") }
        if (path.isNotEmpty()) { parts.add("path=$path") }
        val interval = stringValue(provider["interval"])
        parts.add("interval=${interval.ifEmpty { "86400" }}")
        parts.add("format=$format")
        downloadPolicyReference(stringValue(provider["proxy"]), nameMap)?.let { parts.add("policy=" + kLPolicyQuotedName(it)) }
        return name + " = " + parts.joinToString(", ")
    }

    /**
     * Turns one sing-box DNS rule into [Host] lines that map domains to a resolver value. Only
     * route-action rules qualify, with domain, domain_suffix, domain_keyword or rule_set matchers
     * plus a few tolerated options; any other matcher drops the rule with a warning. nameMap is
     * the DNS server tag-to-[Host]-value map. rule_set rules are queued in pendingSetHosts,
     * because whether the set imports is decided later.
     */
    private fun sbAppendHostLinesForDNSRule(
        rule: JsonObject,
        nameMap: Map<String, String>,
        hostEntries: MutableList<String>,
        pendingSetHosts: MutableList<SbPendingSetHostEntry>,
        path: String,
        warns: MutableList<String>,
        warningKeys: MutableList<String>
    ) {
        // Lowercased values of the key, without empty ones and ones holding '=' or a space.
        fun cleanValues(key: String): List<String> {
            val out = ArrayList<String>()
            for (value in values(rule.get(key))) {
                val lowered = value.lowercase()
                if (lowered.isEmpty()) { continue }
                if (lowered.contains('=')) { continue }
                if (lowered.contains(' ')) { continue }
                out.add(lowered)
            }
            return out
        }

        val action = string(rule, "action").lowercase()
        if (action.isNotEmpty() && action != "route") {
            addWarning(warns, warningKeys, path, "DNS rule action '$action' has no [Host] equivalent and was skipped")
            return
        }
        // A key whose value is JsonNull is treated as absent, here and in the matcher checks below.
        if (rule.has("rcode") && rule.get("rcode") !is JsonNull) {
            addWarning(warns, warningKeys, path, "a DNS rule answering with an rcode has no [Host] equivalent and was skipped")
            return
        }
        // These non-matcher options are accepted but not carried; their presence does not stop the
        // conversion.
        val allowedKeys = setOf("server", "action", "disable_cache", "rewrite_ttl", "client_subnet", "strategy")
        val domainKeys = setOf("domain", "domain_suffix", "domain_keyword")
        val hasDomain = domainKeys.any { key ->
            rule.has(key) && rule.get(key) !is JsonNull
        }
        val hasRuleSet = rule.has("rule_set") && rule.get("rule_set") !is JsonNull
        if (hasRuleSet && hasDomain) {
            addWarning(warns, warningKeys, path, "a DNS rule that matches a rule_set AND a domain is an AND a [Host] key cannot hold; the rule was skipped")
            return
        }
        // Any other key drops the rule, even one whose value is JsonNull.
        for (key in rule.keySet()) {
            if (key in allowedKeys) { continue }
            if (key in domainKeys) { continue }
            if (key == "rule_set") { continue }
            addWarning(warns, warningKeys, path, "DNS rule matcher '$key' has no [Host] equivalent; the rule was skipped")
            return
        }
        val server = string(rule, "server")
        if (server.isEmpty()) { addWarning(warns, warningKeys, path, "DNS rule names no server and was skipped"); return }
        var target = nameMap[server] ?: ""
        // "local" and "system" fall back to the system resolver only when nameMap has no entry for
        // them.
        if (target.isEmpty() && (server.lowercase() == "local" || server.lowercase() == "system")) { target = "server:system" }
        if (target.isEmpty()) {
            addWarning(warns, warningKeys, path, "DNS rule names server '$server', which was not converted; the rule was skipped")
            return
        }
        val hosts = ArrayList<String>()
        hosts.addAll(cleanValues("domain"))
        // A suffix with a leading dot matches subdomains only; without the dot it also matches the
        // domain itself. So ".a.b" gives "*.a.b", while "a.b" gives both "*.a.b" and "a.b".
        for (suffix in cleanValues("domain_suffix")) {
            val base = suffix.removePrefix(".")
            if (base.isEmpty()) { continue }
            hosts.add("*.$base")
            if (!suffix.startsWith(".")) { hosts.add(base) }
        }
        // A keyword becomes a pattern with "*" on both sides, e.g. "ads" gives "*ads*".
        for (keyword in cleanValues("domain_keyword")) { hosts.add("*$keyword*") }
        // A rule_set rule writes nothing now: each named set is queued with the resolver value,
        // and rules that also have domains were already refused above.
        if (hasRuleSet) {
            val sets = values(rule.get("rule_set"))
            for (name in sets) { pendingSetHosts.add(SbPendingSetHostEntry(name, target, path)) }
            if (sets.isEmpty()) { addWarning(warns, warningKeys, path, "DNS rule names an empty rule_set and was skipped") }
            return
        }
        if (hosts.isEmpty()) { addWarning(warns, warningKeys, path, "DNS rule has no domain matcher and was skipped"); return }
        for (host in hosts) {
            val line = "$host = $target"
            // Each line is checked by constructing a KLHost, and a line repeated across rules is
            // written once.
            if (runCatching { KLHost(line) }.isFailure) {
                addWarning(warns, warningKeys, path, "[Host] entry '$line' is not accepted by KLNEKit and was skipped")
                continue
            }
            if (line !in hostEntries) { hostEntries.add(line) }
        }
    }

    /**
     * A string server counts as local when it is "local" in any case; an object counts when its
     * type or its address is "local". null reads as the empty string and so is not local.
     */
    private fun sbDNSServerEntryIsLocal(server: JsonElement?): Boolean {
        if (server == null || server !is JsonObject) {
            return stringValue(server).lowercase() == "local"
        }
        val settings = server.asJsonObject
        if (string(settings, "type").lowercase() == "local") { return true }
        return string(settings, "address").lowercase() == "local"
    }

    /**
     * Removes h2, in any case, from an "alpn=" part: "alpn=h2|http/1.1" becomes "alpn=http/1.1",
     * and "alpn=h2" removes the part. Nothing changes when no token is removed. Once a token is
     * removed, empty tokens are dropped too, and the warning is added.
     */
    private fun sbDropH2FromALPN(
        tlsParts: MutableList<String>,
        path: String,
        warns: MutableList<String>
    ) {
        val index = tlsParts.indexOfFirst { it.startsWith("alpn=") }
        if (index < 0) { return }
        val alpn = tlsParts[index].removePrefix("alpn=")
        val tokens = alpn.split("|")
        val filtered = tokens.filter { it.isNotEmpty() && !it.equals("h2", ignoreCase = true) }
        if (filtered.size == tokens.size) { return }
        if (filtered.isEmpty()) { tlsParts.removeAt(index) } else { tlsParts[index] = "alpn=" + filtered.joinToString("|") }
        // This warning is added directly, so it does not go through addWarning's warningKeys.
        warns.add("$path.tls.alpn: h2 was left out: sing-box's http outbound speaks HTTP/1.1 CONNECT, and in Chute h2 in an https policy's alpn turns on HTTP/2 CONNECT")
    }

    private fun sbHostValueForDNSKey(
        key: String,
        address: String,
        detour: String,
        path: String,
        warns: MutableList<String>,
        warningKeys: MutableList<String>
    ): String {
        return when (key) {
            "dns-server", "doh" -> "server:$address$detour"
            "doq" -> "doq:$address$detour"
            "doh3" -> "doh3:${address.removePrefix("https://")}$detour"
            else -> {
                if (detour.isNotEmpty()) {
                    addWarning(warns, warningKeys, path,
                        "a [Host] entry can carry a detour only for plain, DoH, DoQ and DoH3 resolvers; DNS rules naming this resolver use it without the detour")
                }
                "$key:$address"
            }
        }
    }

    /**
     * Joins a WireGuard reserved value. A primitive is copied, and an array becomes comma-joined
     * text ([1, 2, 3] gives "1,2,3"). An array containing any empty or non-scalar entry gives "",
     * so nothing is written.
     */
    private fun sbJoinedReserved(value: JsonElement?): String {
        if (value == null) { return "" }
        if (value is JsonNull) { return "" }
        if (value is JsonPrimitive) { return stringValue(value) }
        if (value !is JsonArray) { return "" }

        val out = ArrayList<String>()
        for (item in value.asJsonArray) {
            val s = stringValue(item)
            if (s.isEmpty()) { return "" }
            out.add(s)
        }
        return out.joinToString(",")
    }

    /**
     * Picks the first IPv4 and the first IPv6 host from a sing-box address string or array, with
     * the prefix length removed; an entry containing ":" counts as IPv6.
     */
    private fun sbSelfAddresses(value: JsonElement?): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (raw in values(value)) {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) { continue }
            val address = trimmed.substringBefore('/')
            if (address.isEmpty()) { continue }
            val key = if (address.contains(':')) { "v6" } else { "v4" }
            if (!out.containsKey(key)) { out[key] = address }
        }
        return out
    }

    /**
     * Builds a unique section name. Whitespace and brackets are removed, an empty result becomes
     * "wg", and taken names get "-2", "-3" and so on: "My WG" twice gives "MyWG" and then
     * "MyWG-2". The chosen name is added to taken.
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
            if (dnsType.isEmpty() || server.isEmpty()) {
                address = string(settings, "address")
            } else {
                var dns = server
                if ((port.toIntOrNull() ?: 0) > 0) {
                    dns = "$server:$port"
                }
                // Types other than these, such as local or dhcp, give null, and the caller then
                // tries the local check or reports the server.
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
        // These legacy addresses have no dialable transport. Any other scheme-less address is a
        // plain server, e.g. "host:53" gives ("dns-server", "host:53").
        if (address == "local" || address.startsWith("dhcp://") || address.startsWith("rcode://") || address == "fakeip") return null
        return Pair("dns-server", address)
    }

    /** Converts a sing-box duration (a plain number or e.g. "1h30m") to whole seconds; null when unusable. */
    private fun singBoxDurationSeconds(value: Any?): String? {
        // A plain number is rounded to whole seconds, e.g. "25" gives "25" and "1.5" gives "2";
        // zero or a negative number gives null.
        if (value == null || (value as? JsonElement) is JsonNull) return null
        val lower = stringValue(value).lowercase()
        val text = lower.trim()
        if (text.isEmpty()) return null
        val digitsAndDots = text.all { it.isDigit() || it == '.' }
        if (digitsAndDots) {
            val n = text.toDoubleOrNull()
            return if (n != null && n > 0) Math.round(n).toString() else null
        }
        // Otherwise each number must carry a unit (no unit counts as seconds), and the parts are
        // summed: "1h30m" is 3600 + 1800 = 5400, and "500ms" rounds to "1". Any other character,
        // including a space or an unknown unit, makes the whole value null.
        var total = 0.0
        var index = 0
        var parsed = false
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

    /**
     * Writes a sing-box selector or urltest outbound as a [ProxyGroup] select or url-test line.
     * Member tags and the group tag are resolved through the policy-name map, and empty member
     * names are skipped.
     */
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
        // Any type other than selector is written as url-test; the caller only passes selector and
        // urltest.
        val parts = mutableListOf(if (type == "selector") "select" else "url-test")
        outbounds.forEach {
            val outbound = stringValue(it)
            if (outbound.isNotEmpty()) parts.add(resolvedPolicyReference(outbound, map))
        }
        if (type == "urltest") {
            val url = stringValue(string(settings, "url")).let { if (it.isEmpty()) "http://www.gstatic.com/generate_204" else it }
            parts.add("url=$url")
            // The urltest interval is a sing-box duration, e.g. "3m" gives interval=180.
            singBoxDurationSeconds(settings["interval"])?.takeIf { it.isNotEmpty() }?.let { parts.add("interval=$it") }
            stringValue(string(settings, "tolerance")).takeIf { it.isNotEmpty() }?.let { parts.add("tolerance=$it") }
        } else {
            val defaultTag = resolvedPolicyReference(string(settings, "default"), map)
            if (defaultTag.isNotEmpty()) {
                // The index is counted among the members, after the group type entry.
                val defaultIndex = parts.indexOf(defaultTag)
                // Example: with parts [select, A, B] and default B, indexOf gives 2, so default=1
                // is written. A default that is not a member writes nothing.
                if (defaultIndex >= 1) parts.add("default=${defaultIndex - 1}")
            }
        }
        return "$tag = ${parts.joinToString(", ")}"
    }

    /**
     * ANDs several conditions, each an OR of its alternatives: conditions {a1, a2} and {b} give
     * "AND,((OR,((a1),(a2))),(b))". A condition flagged with an unsafeKey cannot be nested and
     * drops the whole rule through onWarning.
     */
    private fun singBoxLogicalExpression(
        conditions: List<KLProviderPayloadConverter.SingBoxRuleCondition>,
        onWarning: (String) -> Unit
    ): String? {
        val terms = mutableListOf<String>()
        for (condition in conditions) {
            val unsafeKey = condition.unsafeKey
            if (unsafeKey != null) {
                onWarning("$unsafeKey value '${condition.unsafeValue}' cannot be embedded in a combined (AND/OR/NOT) rule; the whole rule was dropped")
                return null
            }
            terms.add(singBoxLogicalJoin(condition.alternatives, "OR"))
        }
        return singBoxLogicalJoin(terms, "AND")
    }

    /**
     * Builds the AND/OR/NOT expression of a logical or inverted sing-box rule. A logical rule
     * recurses into its sub-rules, and any failing child drops the whole rule. A plain sub-rule
     * turns its matchers and rule_set references into an expression. Depth 0 is the top rule, so
     * nesting more than two levels below it is refused. invert wraps the result as "NOT,((expr))".
     */
    private fun singBoxLogicalExpressionForRule(
        settings: JsonObject,
        location: String,
        warnings: MutableList<String>,
        notes: MutableList<String>,
        droppedProviderTags: Set<String>,
        depth: Int
    ): String? {
        if (depth > 2) {
            addWarning(warnings, notes, location, "logical rule nests deeper than KLNEKit can express and was dropped")
            return null
        }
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
                terms.add(singBoxLogicalExpressionForRule(child, childLocation, warnings, notes, droppedProviderTags, depth + 1) ?: return null)
            }
            expression = singBoxLogicalJoin(terms, operatorName)
        } else {
            val sets = mutableListOf<String>()
            val ruleSetKey = settings["rule_set"]
            val ruleSets: List<String> = when {
                ruleSetKey == null || ruleSetKey is JsonNull -> emptyList()
                // rule_set may be a single string or an array; non-string array entries are
                // ignored.
                ruleSetKey is JsonPrimitive -> listOf(ruleSetKey.asString)
                ruleSetKey is JsonArray -> ruleSetKey.asJsonArray.mapNotNull { (it as? JsonPrimitive)?.asString }
                else -> emptyList()
            }
            for (tag in ruleSets) {
                if (tag.isEmpty()) continue
                // Here one failed set drops the whole logical rule, while the flat path can drop
                // individual sets and keep the rest.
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
     * A single term is returned bare; several terms are parenthesised and joined, e.g. ["a", "b"]
     * with OR gives "OR,((a),(b))".
     */
    private fun singBoxLogicalJoin(terms: List<String>, operatorName: String): String =
        if (terms.size == 1) terms[0] else "$operatorName,(${terms.joinToString(",") { "($it)" }})"

    /**
     * Appends the policy to a rule alternative while keeping a trailing no-resolve after it:
     * "IP-CIDR,<cidr>,no-resolve" with P gives "IP-CIDR,<cidr>,P,no-resolve". Every other
     * alternative simply gets ",P" appended.
     */
    private fun singBoxRuleLineForAlternative(line: String, target: String): String =
        if (line.startsWith("IP-CIDR,") && line.endsWith(",no-resolve")) {
            // The target goes before the trailing no-resolve flag.
            "${line.dropLast(",no-resolve".length)},$target,no-resolve"
        } else {
            "$line,$target"
        }

    /**
     * Converts a remote or local sing-box rule_set into a [Rule Provider] line with
     * behavior=classical and format=sing-box-source. Every failure adds the tag to
     * droppedProviderTags, which route rules consult to drop references to it.
     */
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
        // Without a format, the extension of the path (local) or the URL (remote) decides,
        // ignoring query and fragment: ".srs" means binary, anything else means source.
        if (format.isEmpty()) {
            val pathOrUrl = (if (type == "local") string(settings, "path") else string(settings, "url")).let(::stringValue).lowercase()
            format = if (pathOrUrl.substringBefore('?').substringBefore('#').endsWith(".srs")) "binary" else "source"
        }
        // A binary remote set (.srs) is pointed at its source (.json) form when that rewrite is allowed.
        val actualPath: String?
        if (format == "binary") {
            // Only a remote binary set can be redirected, by swapping .srs for .json. A local
            // binary set, or a rewrite that is not allowed on this platform, drops the set.
            val sourceUrl = if (type == "remote" && binaryRuleSetRewriteAllowed())
                (textFormURL(stringValue(string(settings, "url")), ".srs", ".json")) else null
            if (sourceUrl.isNullOrEmpty()) {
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
            // update_interval is a sing-box duration converted to seconds, defaulting to 86400; a
            // local set always gets 86400.
            parts.add("interval=${singBoxDurationSeconds(settings["update_interval"]) ?: "86400"}")
            if (policy != null) parts.add("policy=${kLPolicyQuotedName(policy)}")
        } else if (type == "local") {
            val path = stringValue(string(settings, "path")); if (path.isEmpty()) { droppedProviderTags.add(tag); addWarning(warnings, notes, location, "local rule_set requires path"); return null }; parts.add("type=file"); parts.add("path=$path"); parts.add("interval=86400")
        } else { droppedProviderTags.add(tag); addWarning(warnings, notes, location, "rule_set type '$type' is not supported"); return null }
        parts.add("behavior=classical")
        parts.add("format=sing-box-source")
        return "$tag = ${parts.joinToString(", ")}"
    }

    /** Reads a key of the mapping as text. */
    private fun string(settings: JsonObject, key: String): String = stringValue(settings[key])

    /**
     * Like values, but each entry is trimmed and entries that end up empty are removed, e.g. [" a
     * ", "  "] gives ["a"].
     */
    private fun stringListValue(o: Any?): List<String> {
        val iterable = values(o)
        val trimmed = ArrayList<String>()
        val iterator = iterable.iterator()
        while (iterator.hasNext()) {
            trimmed.add(iterator.next().trim())
        }
        val nonEmpty = ArrayList<String>()
        val trimmedIterator = trimmed.iterator()
        while (trimmedIterator.hasNext()) {
            val next = trimmedIterator.next()
            if (next.length > 0) {
                nonEmpty.add(next)
            }
        }
        return nonEmpty
    }

    /**
     * Returns the first "{...}" of 1 to 40 characters, containing no quote, brace, colon, comma or
     * newline, whose content is not all digits. "{3}" is skipped, and "{name}" is returned with
     * its braces. Text without "{" returns null at once.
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

    /**
     * Replaces the trailing extension oldHost with newHost in an http(s) URL, ignoring case and
     * keeping the query or fragment: ".../set.srs?x=1" with .srs -> .json gives
     * ".../set.json?x=1". Any other scheme, or a path that does not end in oldHost, gives null.
     */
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
     * Performs the same replacement as textFormURL; it is used for mihomo .mrs providers.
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

    /**
     * Loose boolean reading of YAML and JSON values. Booleans are used as they are, numbers count
     * when their integer part is non-zero (so 0.5 is false), JSON elements go through their text,
     * and any other value counts when its lowercased text is true, yes or 1. null and JSON objects
     * are false.
     */
    private fun truthy(o: Any?): Boolean {
        if (o == null) {
            return false
        }
        if (o is Boolean) {
            return o
        }
        if (o is Number) {
            return o.toInt() != 0
        }
        return if (o is JsonElement) {
            truthy(stringValue(o))
        } else {
            val set = setOf("true", "yes", "1")
            set.contains(o.toString().lowercase(Locale.ROOT))
        }
    }

    /**
     * Keeps the first IPv4 and the first IPv6 host from the Address entries, with prefix lengths
     * removed; an entry is IPv6 when it contains ":". Empty entries, such as those from a missing
     * Address, are skipped.
     */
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

    /**
     * Detects wg-quick text. Both section headers must appear, in any case, and after parsing some
     * [Interface] must have a PrivateKey and some [Peer] a PublicKey. The key check is what
     * rejects text that only mentions the headers.
     */
    internal fun contentIsWireGuardConf(content: String): Boolean {
        if (!content.contains("[Interface]", true)) return false
        if (!content.contains("[Peer]", true)) return false
        val sections = wireGuardConfSections(content)
        var hasPrivateKey = false
        var hasPeerKey = false
        for (item in sections) {
            val sectionName = item.component1()
            val fields = item.component2()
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
        // The converter's notes go to renamedNodes when it is given. On failure, the last note, or
        // a generic unknown-type message, goes to unsupported; on success, every note mentioning
        // "was dropped" is copied there as well.
        val notes = mutableListOf<String>()
        val line = KLProviderPayloadConverter.proxyLineForMihomoProxy(proxy, sourcePath, notes)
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
            if (note.contains("was dropped")) unsupported.add(note)
        }
        // The line is prefixed with a [Proxy] header, so the result is a self-contained config
        // fragment.
        return "[Proxy]\n$line"
    }

    /**
     * Converts one Clash rule into a [Rule] header line followed by the rule, or returns null with
     * a message in unsupported. GEOSITE codes, and GEOIP codes without a built-in equivalent,
     * become RULE-SET references to providers generated into ruleSets (null when providers cannot
     * be generated). Unsupported types are refused, types are renamed, and the policy field is
     * resolved through nameMap. Example: "GEOSITE,cn,Proxy" adds provider "geosite-cn" and returns
     * the rule "RULE-SET,geosite-cn,Proxy".
     */
    internal fun convertClashRule(
        rule: String,
        unsupported: MutableList<String>,
        ruleSets: MutableMap<String, String>?,
        nameMap: Map<String, String>
    ): String? {
        // Splitting at every comma is only used for the simple rule types; logical rules are
        // re-split at top-level commas below.
        val parts = rule.split(",").map { it.trim() }
        if (parts.size < 2) return null

        val type = parts[0].uppercase(Locale.ROOT)

        // Compound rules keep their nested conditions as written; only the trailing
        // policy is resolved.
        when (type) {
            "AND", "OR", "NOT" -> {
                // Only the last top-level field is treated as the policy, and only when there are
                // at least three fields; the nested conditions are copied untouched. The original
                // text is returned when the policy needs no mapping.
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
            // GEOIP needs a rule set only for codes the built-in matcher lacks, while GEOSITE
            // always needs one. A GEOIP code the matcher supports falls through and is copied as
            // GEOIP, and GEOIP,private becomes RULE-SET,LAN.
            val needsRuleSet = !isCountryVariant || !KLGEOIP.supportCountryCode(code.uppercase())
            val lowerCode = code.lowercase()
            // Where rewriting is not allowed, only private and LAN still convert, to the LAN set;
            // any other code that needs a set is dropped with a message.
            if (!needsRuleSet || binaryRuleSetRewriteAllowed() || lowerCode == "private" || lowerCode == "lan") {
                if (needsRuleSet && code.isNotEmpty()) {
                    val mapped = parts.toMutableList()
                    val lowerCodeName = code.lowercase()
                    if (isCountryVariant && (lowerCodeName == "private" || lowerCodeName == "lan")) {
                        mapped[0] = "RULE-SET"
                        mapped[1] = "LAN"
                        return convertClashRule(mapped.joinToString(","), unsupported, ruleSets, nameMap)
                    }
                    if (ruleSets == null) {
                        unsupported.add(
                            "$type,$code cannot be expanded inside a rule-set payload and was skipped"
                        )
                        return null
                    }
                    // The provider name is "<geosite|geoip>-<lowercased code>". It is generated
                    // and announced once, and later rules reuse the same entry.
                    val name = "$urlPath-${code.lowercase()}"
                    val category = if (type == "GEOSITE") "domain" else "ipcidr"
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
                    // Recursing with the RULE-SET form resolves the policy and flags through the
                    // normal path below.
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

        // FINAL takes everything after the first comma as the policy, so "MATCH,Proxy" becomes
        // "FINAL,Proxy"; an empty target returns null.
        if (mapped[0] == "FINAL") {
            val policy = rule.indexOf(',')
            if (policy >= 0) {
                val target = rule.substring(policy + 1)
                if (target.isNotEmpty()) {
                    return "[Rule]\nFINAL," + resolvedPolicyReference(target, nameMap)
                }
            }
            return null
        }

        // REJECT-TINYGIF and REJECT-DROP are written upper-cased. COMPATIBLE and PASS have no
        // counterpart and drop the rule.
        if (mapped.size >= 3) {
            val policy = resolvedPolicyReference(mapped[2].trim(), nameMap)
            when (policy.uppercase()) {
                "REJECT-TINYGIF", "REJECT-DROP" -> mapped[2] = policy.uppercase()
                "COMPATIBLE", "PASS" -> {
                    unsupported.add("mihomo policy '${mapped[2].trim()}' has no KLNEKit equivalent; the rule was skipped")
                    return null
                }
                else -> mapped[2] = policy
            }
        }
        // Fields after the policy are flags. A "src" flag drops the rule, while others such as
        // no-resolve are kept.
        if (mapped.drop(3).any { it.trim().equals("src", ignoreCase = true) }) {
            unsupported.add("the mihomo 'src' rule modifier is not supported; the rule was skipped")
            return null
        }
        return "[Rule]\n" + mapped.joinToString(",")
    }

    /**
     * One sing-box outbound as a [Proxy] line, or null with a warning when it cannot be written.
     * direct, block and dns map to built-in policies and a shadowtls outbound is read through the
     * outbounds that detour through it, so none of them writes a line.
     */
    internal fun convertSingBoxOutbound(
        fields: JsonObject,
        warnings: MutableList<String>,
        notes: MutableList<String>,
        path: String,
        policyNames: Map<String, String> = emptyMap(),
        shadowTlsByTag: Map<String, JsonObject> = emptyMap(),
    ): String? {
        val type = string(fields, "type").lowercase(Locale.ROOT)
        if (type == "direct" || type == "block" || type == "dns" || type == "shadowtls") return null
        // The policy name comes from the sanitized tag map, so a renamed tag is written under its
        // new name.
        val name = resolvedPolicyReference(string(fields, "tag"), policyNames)
        if (name.isEmpty()) {
            addWarning(warnings, notes, path, "outbound has no tag")
            return null
        }
        // An outbound that detours through a shadowtls outbound connects to the ShadowTLS server.
        val shadowTls = shadowTlsByTag[string(fields, "detour")]
        // When the detour is a shadowtls outbound, server and port come from it, and detour is
        // removed from a copy of the settings. appendSBCommonOptions therefore does not also write
        // it as underlying-proxy.
        val common = if (shadowTls == null) fields else fields.deepCopy().also { it.remove("detour") }
        val server = if (shadowTls != null) string(shadowTls, "server") else string(fields, "server")
        val port = if (shadowTls != null) string(shadowTls, "server_port") else string(fields, "server_port")
        // server and server_port are checked against the effective values (the shadowtls ones when
        // detouring), and every other key against the outbound itself. All missing keys are named
        // in one warning.
        fun required(vararg keys: String): Boolean {
            val missing = keys.filter { if (it == "server") server.isEmpty() else if (it == "server_port") port.isEmpty() else string(fields, it).isEmpty() }
            if (missing.isEmpty()) return true
            addWarning(warnings, notes, path, "$type outbound requires ${missing.joinToString(", ")}")
            return false
        }
        // Quotes a field's value for the policy line through kLPolicyQuotedValue.
        fun q(key: String): String = kLPolicyQuotedValue(string(fields, key))
        val lines = mutableListOf<String>()
        when (type) {
            "shadowsocks" -> {
                if (!required("server", "server_port", "method", "password")) return null
                // Field order is fixed: protocol, server, port, then key=value options, e.g. "ss,
                // host, 8388, encrypt-method=aes-128-gcm, password=...".
                lines += listOf("ss", server, port, "encrypt-method=${string(fields, "method")}", "password=${q("password")}")
                appendSBShadowsocksPlugin(fields, lines, path, warnings, notes)
                appendSBUDPOverTCP(fields, lines, path, warnings, notes)
            }
            "vmess" -> {
                if (!required("server", "server_port", "uuid")) return null
                lines += listOf("vmess", server, port, "uuid=${string(fields, "uuid")}")
                // none, aes-128-gcm and chacha20-poly1305 are written out. auto, zero and an empty
                // value keep the default. Anything else is reported.
                when (val security = string(fields, "security").lowercase(Locale.ROOT)) {
                    "none", "aes-128-gcm", "chacha20-poly1305" -> lines += "encrypt-method=$security"
                    "", "auto", "zero" -> Unit
                    else -> addWarning(warnings, notes, "$path.security", "unknown vmess security $security, using auto")
                }
                if ((string(fields, "alter_id").toIntOrNull() ?: 0) > 0) {
                    addWarning(warnings, notes, "$path.alter_id", "KLNEKit speaks VMess AEAD only; a non-zero alter_id needs the legacy MD5 handshake and will not connect")
                }
                appendSBTLSOptions(fields, lines, path, warnings)
                appendSBTransportOptions(fields, lines, path, warnings)
            }
            "vless" -> {
                if (!required("server", "server_port", "uuid")) return null
                lines += listOf("vless", server, port, "uuid=${string(fields, "uuid")}")
                // kLPolicyNormalizedFlow decides which flow values are kept; an empty result
                // writes no flow.
                kLPolicyNormalizedFlow(string(fields, "flow")).takeIf { it.isNotEmpty() }?.let { lines += "flow=$it" }
                appendSBTLSOptions(fields, lines, path, warnings)
                appendSBTransportOptions(fields, lines, path, warnings)
            }
            "trojan" -> {
                if (!required("server", "server_port", "password")) return null
                lines += listOf("trojan", server, port, "password=${q("password")}")
                appendSBTLSOptions(fields, lines, path, warnings)
                appendSBTransportOptions(fields, lines, path, warnings)
            }
            "hysteria2" -> {
                if (!required("server", "server_port", "password")) return null
                lines += listOf("hysteria2", server, port, "auth=${q("password")}")
                obj(fields, "obfs")?.let { obfs ->
                    if (string(obfs, "type").lowercase(Locale.ROOT) == "salamander") {
                        lines += "obfs=salamander"
                        lines += "obfs-password=${kLPolicyQuotedValue(string(obfs, "password"))}"
                    } else {
                        addWarning(warnings, notes, "$path.obfs", "only salamander obfuscation is supported by KLNEKit")
                    }
                }
                string(fields, "up_mbps").takeIf { it.isNotEmpty() }?.let { lines += "up=$it" }
                string(fields, "down_mbps").takeIf { it.isNotEmpty() }?.let { lines += "down=$it" }
                if (fields.has("server_ports")) {
                    addWarning(warnings, notes, "$path.server_ports", "port hopping is not implemented; only server_port is used")
                }
                appendSBTLSOptions(fields, lines, path, warnings)
            }
            "tuic" -> {
                if (!required("server", "server_port", "uuid", "password")) return null
                lines += listOf("tuic", server, port, "uuid=${string(fields, "uuid")}", "password=${q("password")}")
                appendSBTLSOptions(fields, lines, path, warnings)
            }
            "anytls" -> {
                if (!required("server", "server_port", "password")) return null
                lines += listOf("anytls", server, port, "password=${q("password")}")
                appendSBTLSOptions(fields, lines, path, warnings)
            }
            "socks" -> {
                if (!required("server", "server_port")) return null
                val version = string(fields, "version")
                if (version.isNotEmpty() && version != "5") {
                    addWarning(warnings, notes, "$path.version", "SOCKS$version is not supported by KLNEKit; the node was written as SOCKS5")
                }
                lines += listOf("socks5", server, port)
                // Username and password follow server and port as positional fields, both quoted;
                // without a username no credentials are written.
                if (string(fields, "username").isNotEmpty()) lines += listOf(q("username"), q("password"))
            }
            "http" -> {
                if (!required("server", "server_port")) return null
                // TLS turns the node into https, and only then are the TLS options read.
                val tls = obj(fields, "tls")?.let { truthy(it.get("enabled")) } == true
                lines += listOf(if (tls) "https" else "http", server, port)
                if (string(fields, "username").isNotEmpty()) lines += listOf(q("username"), q("password"))
                if (tls) appendSBTLSOptions(fields, lines, path, warnings)
            }
            "ssh" -> {
                if (!required("server", "server_port")) return null
                // The user defaults to root when it is missing.
                lines += listOf("ssh", server, port, kLPolicyQuotedValue(string(fields, "user").ifEmpty { "root" }))
                string(fields, "password").takeIf { it.isNotEmpty() }?.let { lines += "password=${kLPolicyQuotedValue(it)}" }
                // sshPrivateKeyFromValue turns the inline key into the line's private-key value,
                // or into "" with warnings under path.private_key.
                KLProviderPayloadConverter.sshPrivateKeyFromValue(fields.get("private_key")?.let { stringValue(it) }, "$path.private_key", warnings)
                    .takeIf { it.isNotEmpty() }?.let { lines += "private-key=$it" }
                if (fields.has("private_key_path")) {
                    addWarning(warnings, notes, "$path.private_key_path", "a key file is not read; give private_key inline")
                }
                if (fields.has("host_key")) {
                    addWarning(warnings, notes, "$path.host_key", "host keys are pinned by fingerprint in KLNEKit (server-fingerprint=); the host key was dropped")
                }
            }
            else -> {
                addWarning(warnings, notes, path, "sing-box outbound type '$type' is not supported by KLNEKit; the node was left out")
                return null
            }
        }
        // ShadowTLS options come after the protocol options, followed by the common ones (TFO,
        // network, detour, multiplex) read from the copy that may lack detour.
        if (shadowTls != null) appendSBShadowTLS(shadowTls, lines, path, warnings, notes)
        appendSBCommonOptions(common, lines, path, policyNames, warnings, notes)
        return "$name = ${lines.joinToString(", ")}"
    }

    /**
     * Converts a standalone outbound with path outbounds[0] and no name map. The caller's list
     * receives only the keys that addWarning records; warning texts go to a list created for this
     * call.
     */
    internal fun convertSingBoxOutbound(
        outbound: JsonObject,
        unsupported: MutableList<String>
    ): String? =
        convertSingBoxOutbound(outbound, mutableListOf(), unsupported, "outbounds[0]")

    /**
     * Dispatches on the declared format. The three lists become the result's warnings, warning
     * keys and errors. Any exception a converter throws is caught and turned into an error with no
     * configuration. WireGuard input gets no name here, so its policy is called WireGuard or
     * AmneziaWG.
     */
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

    /**
     * Maps one Mihomo nameserver entry to a general-section DNS key and value;
     * returns null for dhcp://, rcode:// and system entries.
     */
    internal fun mihomoDNSGeneralKey(server: String): Pair<String, String>? {
        var value = server.trim()
        if (value.isEmpty()) return null
        var fragment: String? = null
        run {
            val idx = value.indexOf('#')
            if (idx >= 0) {
                fragment = value.substring(idx + 1)
                value = value.substring(0, idx)
            }
        }
        if (fragment != null) {
            val kept = mutableListOf<String>()
            for (raw in fragment.split("&")) {
                val token = raw.trim()
                if (token.isEmpty()) continue
                val lower = token.lowercase()
                if (lower == "proxy" || lower.startsWith("proxy=")) {
                    kept.add(token)
                } else if (lower in MIHOMO_DNS_FRAGMENT_FLAGS || lower.startsWith("disable-qtype-")) {
                    // Known flags: dropped.
                } else if (token.contains("=")) {
                    // Other key=value options: dropped.
                } else {
                    kept.add("proxy=" + mihomoFragmentName(token))
                }
            }
            fragment = if (kept.isNotEmpty()) kept.joinToString(separator = "&") else null
        }
        // A fragment is reattached only to a non-empty address, so "#x" alone yields
        // ("dns-server", ""), which callers drop.
        val candidate = if (fragment != null && value.isNotEmpty()) {
            "$value#$fragment"
        } else {
            value
        }
        return when {
            candidate.startsWith("https://") -> "doh" to candidate
            candidate.startsWith("h3://") -> "doh3" to "https://" + candidate.substring("h3://".length)
            candidate.startsWith("tls://") -> "dot" to candidate.substring("tls://".length)
            candidate.startsWith("quic://") -> "doq" to candidate.substring("quic://".length)
            candidate.startsWith("dhcp://") -> null
            candidate.startsWith("rcode://") -> null
            candidate == "system" || candidate.startsWith("system://") -> null
            else -> "dns-server" to candidate
        }
    }

    // MARK: - Mihomo DNS pool entries

    /**
     * Normalizes one Mihomo nameserver entry for the DNS pool: `system` (and `system://`) become
     * `system`, other dhcp://, rcode:// and system:// entries give null, and every other address
     * is returned with the fragment options that were kept.
     */
    internal fun mihomoDNSPoolEntry(server: String): String? {
        var value = server.trim()
        if (value.isEmpty()) return null
        val lowered = value.lowercase()
        if (lowered == "system" || lowered == "system://") return "system"
        var fragment: String? = null
        run {
            val idx = value.indexOf('#')
            if (idx >= 0) {
                fragment = value.substring(idx + 1)
                value = value.substring(0, idx)
            }
        }
        if (fragment != null) {
            val kept = mutableListOf<String>()
            for (raw in fragment.split("&")) {
                val token = raw.trim()
                if (token.isEmpty()) continue
                val lower = token.lowercase()
                if (lower == "proxy" || lower.startsWith("proxy=")) {
                    kept.add(token)
                } else if (lower in MIHOMO_DNS_FRAGMENT_FLAGS || lower.startsWith("disable-qtype-")) {
                    // Known flags: dropped.
                } else if (token.contains("=")) {
                    // Other key=value options: dropped.
                } else {
                    kept.add("proxy=" + mihomoFragmentName(token))
                }
            }
            fragment = if (kept.isNotEmpty()) kept.joinToString(separator = "&") else null
        }
        if (value.isEmpty()) return null
        val scheme = value.lowercase()
        if (scheme.startsWith("dhcp://") || scheme.startsWith("rcode://") || scheme.startsWith("system://")) return null
        return if (fragment != null) "$value#$fragment" else value
    }

    /** Strips redundant outer parentheses ("((US))" -> "US"). */
    internal fun mihomoStrippingOuterParentheses(value: String): String {
        // Each round checks that the first "(" closes at the last character, skipping quoted text.
        // "((US))" is stripped twice to "US", while "(a),(b)" stays as it is because its first
        // pair closes early.
        var value = value.trim()
        while (value.length >= 2 && value.first() == '(' && value.last() == ')') {
            // Only strip when the outer pair really encloses the whole value.
            var depth = 0
            var enclosesWholeValue = true
            var inString: Char? = null
            var escaped = false
            value.forEachIndexed { index, ch ->
                inString?.let {
                    if (escaped) escaped = false
                    else if (ch == '\\') escaped = true
                    else if (ch == it) inString = null
                    return@forEachIndexed
                }
                when (ch) {
                    '\'', '"' -> inString = ch
                    '(' -> depth++
                    ')' -> {
                        depth--
                        if (depth == 0 && index != value.lastIndex) enclosesWholeValue = false
                        if (depth < 0) enclosesWholeValue = false
                    }
                }
            }
            // Unbalanced text, where depth does not return to 0, is left as it is.
            if (!enclosesWholeValue || depth != 0) break
            value = value.substring(1, value.length - 1).trim()
        }
        return value
    }

    /**
     * Splits a line at its top-level commas (commas inside parentheses or quoted strings
     * do not split). Each field is trimmed.
     */
    internal fun mihomoTopLevelFields(line: String): List<String> {
        // Example: "AND,((DOMAIN,a),(NETWORK,udp)),P" gives ["AND", "((DOMAIN,a),(NETWORK,udp))",
        // "P"]. A stray ")" never drives depth below 0, and an empty line gives one empty field.
        val fields = mutableListOf<String>()
        val current = StringBuilder()
        var depth = 0
        var inString: Char? = null
        var escaped = false
        for (ch in line) {
            val quote = inString
            if (quote != null) {
                current.append(ch)
                if (escaped) escaped = false
                else if (ch == '\\') escaped = true
                else if (ch == quote) inString = null
                continue
            }
            when (ch) {
                '\'', '"' -> {
                    inString = ch
                    current.append(ch)
                }
                '(' -> {
                    depth++
                    current.append(ch)
                }
                ')' -> {
                    if (depth > 0) depth--
                    current.append(ch)
                }
                ',' -> {
                    if (depth == 0) {
                        fields.add(current.toString().trim())
                        current.setLength(0)
                    } else {
                        current.append(ch)
                    }
                }
                else -> current.append(ch)
            }
        }
        // The last field is always added, so a trailing comma yields a final empty field.
        fields.add(current.toString().trim())
        return fields
    }

    /**
     * Renames `name` to a config-safe policy name that is unique within `mapping`,
     * recording an explanation in `warnings`.
     */
    internal fun sanitizedPolicyName(
        name: String,
        mapping: MutableMap<String, String>,
        warnings: MutableList<String>,
    ): String {
        // Empty names are returned as they are and not recorded.
        if (name.isEmpty()) return name
        // A name converted before keeps its earlier result.
        mapping[name]?.let { return it }

        // Commas and equals signs are reserved by the config format.
        val escaping = name.contains(',') || name.contains('=')
        // "," becomes a space and "=" a hyphen before comment markers are escaped, so "a,b=c"
        // becomes "a b-c". A name that changed here is trimmed, and an empty result becomes
        // "policy".
        var candidate = klImportPolicyNameEscapingCommentMarkers(
            if (escaping) {
                name.replace(",", " ").replace("=", "-")
            } else {
                name
            }
        )
        val sanitized = candidate == name
        if (!sanitized) {
            candidate = candidate.trim()
            if (candidate.isEmpty()) candidate = "policy"
        }
        var collides = false
        // Names that would read as DIRECT or as any REJECT-family policy get " 2" appended, e.g.
        // "direct" becomes "direct 2".
        if (candidate.equals("DIRECT", ignoreCase = true) || KLRule.isRejectFamily(candidate)) {
            collides = true
            candidate = "$candidate 2"
        }
        // Uniqueness is checked against the names already assigned, counting up from 2. If "a b"
        // is already taken, "a,b" becomes "a b 2", and a third colliding name becomes "a b 3".
        val usedNames = mapping.values.toSet()
        if (usedNames.contains(candidate)) {
            var suffix = 2
            while (true) {
                val numbered = "$candidate $suffix"
                if (!usedNames.contains(numbered)) {
                    candidate = numbered
                    break
                }
                suffix++
            }
        }
        if (candidate != name) {
            // The reported reason follows this precedence: reserved characters first, then a
            // built-in collision, then a duplicate.
            val reason = when {
                !sanitized -> "contains a character the config format reserves"
                collides -> "would be read as the built-in policy of that name"
                else -> "collides with another converted policy name"
            }
            warnings.add("names: policy name '$name' $reason; renamed to '$candidate'")
        }
        mapping[name] = candidate
        return candidate
    }

    // MARK: - Comment-stripping JSON reader

    /**
     * Strips `//` and `/* */` comments outside of JSON string values so a strict
     * parser can read the result.
     */
    internal fun stripJSONCComments(json: String): String {
        if (!json.contains("//") && !json.contains("/*")) return json
        val output = StringBuilder(json.length)
        var index = 0
        val characters = json
        val length = characters.length
        var insideString = false
        while (index < length) {
            val character = characters[index]
            if (insideString) {
                output.append(character)
                // An escaped character is copied together with its backslash, so an escaped quote
                // does not end the string.
                if (character == '\\' && index + 1 < length) {
                    output.append(characters[index + 1])
                    index += 2
                    continue
                }
                if (character == '"') insideString = false
                index += 1
                continue
            }
            when {
                character == '"' -> {
                    insideString = true
                    output.append(character)
                    index += 1
                }
                // A line comment runs up to the next CR or LF, which is kept in the output.
                character == '/' && index + 1 < length && characters[index + 1] == '/' -> {
                    index += 2
                    while (index < length && characters[index] != '\n' && characters[index] != '\r') {
                        index += 1
                    }
                }
                character == '/' && index + 1 < length && characters[index + 1] == '*' -> {
                    index += 2
                    // An unterminated block comment swallows the rest of the text.
                    while (index + 1 < length && !(characters[index] == '*' && characters[index + 1] == '/')) {
                        index += 1
                    }
                    index = minOf(index + 2, length)
                }
                else -> {
                    output.append(character)
                    index += 1
                }
            }
        }
        return output.toString()
    }

    // MARK: - WireGuard sections

    /**
     * Splits wg-quick.conf into `[Section]` -> key/value pairs; section names and keys are
     * lowercased, and values of a repeated key are joined with ", ".
     */
    internal fun wireGuardConfSections(conf: String): List<Pair<String, Map<String, String>>> {
        // Example: two "AllowedIPs = ..." lines in one [Peer] become "allowedips" -> "a, b". Lines
        // before the first header, lines without "=", comments starting with "#" or ";", and empty
        // keys are ignored. Each header starts a new map, even when its name repeats.
        val sections = mutableListOf<Pair<String, MutableMap<String, String>>>()
        var current: MutableMap<String, String>? = null
        for (line in conf.split(*KL_IMPORT_LINE_BREAKS)) {
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) continue
            if (trimmed.startsWith("[") && trimmed.endsWith("]") && trimmed.length >= 2) {
                val name = trimmed.substring(1, trimmed.length - 1).trim().lowercase()
                current = mutableMapOf()
                sections.add(name to current)
                continue
            }
            val separator = trimmed.indexOf('=')
            if (current == null || separator < 0) continue
            val key = trimmed.substring(0, separator).trim().lowercase()
            // Only the first "=" separates key and value, so base64 keys ending in "=" keep their
            // padding.
            var value = trimmed.substring(separator + 1).trim()
            if (key.isEmpty()) continue
            val existing = current[key] ?: ""
            // An empty repeat keeps the earlier value, and an empty first value is replaced by a
            // later non-empty one.
            if (existing.isNotEmpty() && value.isNotEmpty()) {
                value = "$existing, $value"
            } else if (existing.isNotEmpty()) {
                value = existing
            }
            current[key] = value
        }
        return sections
    }

    /**
     * A converted sing-box DNS server: its [General] key, its value including any "#proxy="
     * suffix, and the JSON path it came from (null for the local system entry).
     */
    data class SbGeneralDNSEntry(
        val key: String,
        val value: String,
        val sourcePath: String?,
    )

    /**
     * A DNS rule waiting on a rule_set: the set's tag, the [Host] value to map it to, and the
     * rule's JSON path used in warnings.
     */
    data class SbPendingSetHostEntry(
        val tag: String,
        val value: String,
        val sourcePath: String,
    )
}
