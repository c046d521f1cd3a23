package com.CalreZa.KLNEKit.Configurations.Import

import com.CalreZa.KLNEKit.Configurations.kLPolicyQuotedValue
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.Locale

object KLConfigImporter {
    private const val ECH_BASE64_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
    private const val GEO_RULE_SET_BASE_URL = "https://raw.githubusercontent.com/MetaCubeX/meta-rules-dat/meta/geo"
    private const val MAXIMUM_SUB_RULE_DEPTH = 8
    private val CLASH_RULE_RENAMES = mapOf("MATCH" to "FINAL", "DST-PORT" to "DEST-PORT", "SRC-IP-CIDR" to "SRC-IP", "PROCESS-NAME-WILDCARD" to "PROCESS-NAME", "PROCESS-PATH-WILDCARD" to "PROCESS-PATH")
    private val CLASH_UNSUPPORTED_RULE_TYPES = setOf("IP-SUFFIX", "SRC-IP-SUFFIX", "SRC-GEOIP", "SRC-IP-ASN", "DSCP", "UID", "SUB-RULE", "PROCESS-PATH-REGEX", "IP-ACCEPT", "REMATCH-NAME")
    private val singBoxRouteNonMatcherKeys = setOf("type", "mode", "rules", "invert", "outbound", "action", "method", "no_drop", "override_address", "override_port", "network_strategy", "fallback_delay", "udp_disable_domain_unmapping", "udp_connect", "udp_timeout", "tls_fragment", "tls_fragment_fallback_delay", "tls_record_fragment", "rule_set_ip_cidr_match_source", "rule_set_ipcidr_match_source", "rule_set_ip_cidr_accept_empty")
    private val singBoxRouteOptionKeysWorthANotice = listOf("override_address", "override_port", "tls_fragment", "tls_record_fragment", "tls_fragment_fallback_delay", "udp_timeout", "udp_connect", "udp_disable_domain_unmapping", "network_strategy", "fallback_delay", "rule_set_ip_cidr_match_source", "rule_set_ipcidr_match_source")
    private val MIHOMO_DNS_POOL_KEYS = listOf("direct-nameserver" to "direct-dns-server", "proxy-server-nameserver" to "proxy-dns-server")
    private val MIHOMO_DNS_FRAGMENT_FLAGS = setOf("rules", "h3", "skip-cert-verify", "disable-ipv4", "disable-ipv6")

    fun importWireGuardConf(conf: String?, name: String?): KLConfigImportResult {
        val warnings = ArrayList<String>()
        val warningKeys = ArrayList<String>()
        val errors = ArrayList<String>()
        // Any exception thrown while converting becomes one error entry, and the result carries no
        // configuration.
        return try {
            importWireGuardConf(conf ?: "", name, warnings, warningKeys, errors)
        } catch (e: Exception) {
            errors.add(e.javaClass.simpleName + ": " + e.message)
            KLConfigImportResult(null, null, warnings, warningKeys, errors, KLConfigImportFormat.WIREGUARD_CONF)
        }
    }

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
        for ((sectionName, values) in wireGuardConfSections(conf)) {
            // Only the first [Interface] is used. Later ones are ignored without a warning.
            if (sectionName == "interface" && interfaceSection == null) {
                interfaceSection = values
                continue
            }
            if (sectionName == "peer") {
                // Every peer is counted for the warning below, but only the first peer's values
                // are converted.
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
        // The last colon splits host from port, so an IPv6 host keeps its inner colons. A leading
        // colon (colon == 0) leaves the host empty, which is rejected below.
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
        // The round-trip check rejects port text that parses but isn't canonical, such as "051820"
        // or "+51820". This is also why portText can be written out as-is below.
        if (privateKey.isEmpty() || publicKey.isEmpty() || host.isEmpty() || port < 1 || port > 65535 || portText != port.toString()) {
            errors.add("WireGuard file: [Interface] PrivateKey and a [Peer] with PublicKey and Endpoint = host:port are required")
            return KLConfigImportResult(null, null, warnings, warningKeys, errors, KLConfigImportFormat.WIREGUARD_CONF)
        }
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
        // This is decided only by the supported AmneziaWG keys. Unsupported ones produce a warning
        // but never switch the protocol.
        val plainWireGuard = amneziaLines.isEmpty()
        for (key in KLProviderPayloadConverter.AMNEZIA_WG_UNSUPPORTED_KEYS) {
            if (!interfaceValues[key].isNullOrEmpty()) {
                addWarning(warnings, warningKeys, "Interface.$key", "this AmneziaWG parameter is not supported by KLNEKit and was dropped")
            }
        }
        var policyName = name?.trim() ?: ""
        if (policyName.isNotEmpty()) {
            val sanitized = sanitizedPolicyName(policyName, LinkedHashMap<String, String>(), warnings)
            // The name is written unquoted into the [Proxy] line, so quotes are stripped rather
            // than escaped.
            if (sanitized.contains('"')) {
                val unquoted = sanitized.replace("\"", "").trim()
                warnings.add("names: policy name '$policyName' contains a quote; renamed to '$unquoted'")
                policyName = unquoted
            } else {
                policyName = sanitized
            }
        }
        // An empty name, or one that is empty after sanitizing, falls back to the protocol name.
        if (policyName.isEmpty()) {
            policyName = if (!plainWireGuard) "AmneziaWG" else "WireGuard"
        }
        val sectionName = sbWireGuardSectionName(policyName, LinkedHashSet())
        val lines = arrayListOf("server = $host", "port = $portText", "private-key = $privateKey", "peer-public-key = $publicKey")
        val addressText = interfaceValues["address"]
        val selfAddresses = wireGuardSelfAddresses((addressText ?: "").split(","))
        selfAddresses["v4"]?.let { lines.add("self-ip = $it") }
        selfAddresses["v6"]?.let { lines.add("self-ip-v6 = $it") }
        peerSection?.get("presharedkey")?.takeIf { it.isNotEmpty() }?.let { lines.add("preshared-key = $it") }
        // Zero or negative values add no line. A keepalive of 0 means disabled in WireGuard
        // anyway.
        leadingInteger(peerSection?.get("persistentkeepalive")).takeIf { it > 0L }?.let { lines.add("keepalive = $it") }
        leadingInteger(interfaceValues["mtu"]).takeIf { it > 0L }?.let { lines.add("wg-mtu = $it") }
        val allowedIPs = (peerSection?.get("allowedips") ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (allowedIPs.isNotEmpty()) {
            lines.add("allowed-ips = " + allowedIPs.joinToString(", "))
        }
        lines.addAll(amneziaLines)
        if (!interfaceValues["dns"].isNullOrEmpty()) {
            addWarning(warnings, warningKeys, "Interface.DNS", "a tunnel's own DNS servers are not applied by KLNEKit; set dns-server in [General] if they are needed")
        }
        for (key in listOf("listenport", "table", "fwmark", "saveconfig", "preup", "postup", "predown", "postdown")) {
            if (!interfaceValues[key].isNullOrEmpty()) {
                addWarning(warnings, warningKeys, "Interface.$key", "this wg-quick setting has no counterpart in a policy and was dropped")
            }
        }
        val builder = StringBuilder()
        val protocol = if (!plainWireGuard) "amneziawg" else "wireguard"
        // The [Proxy] entry points to the section through section-name, so the next header must
        // use the same sectionName.
        appendSection(builder, "Proxy", listOf("$policyName = $protocol, section-name=$sectionName"), emptyList(), "")
        appendSection(builder, (if (!plainWireGuard) "AmneziaWG" else "WireGuard") + " " + sectionName, lines, warnings, "")
        return finalize(builder.toString(), warnings, warningKeys, errors, KLConfigImportFormat.WIREGUARD_CONF)
    }

    /**
     * Collections and maps yield an empty string, so a nested value never becomes a scalar option.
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
     * Empty strings are dropped, so an empty or null input gives an empty list.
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
     * JSON null gives an empty list. Inside an array, nested arrays and objects become "" and are
     * filtered out.
     */
    private fun values(value: JsonElement?): List<String> {
        return when (value) {
            null, is JsonNull -> emptyList()
            is JsonArray -> value.asJsonArray.map(::stringValue).filter { it.isNotEmpty() }
            else -> listOf(stringValue(value)).filter { it.isNotEmpty() }
        }
    }

    /**
     * Only primitives give text. Objects, arrays and JsonNull give "".
     */
    private fun stringValue(value: JsonElement?): String {
        return (value as? JsonPrimitive)?.asString?.klImportSanitizedScalar().orEmpty()
    }

    private fun addOption(source: Map<String, Any?>, options: MutableList<String>, key: String, target: String) {
        // The option is added only when its value is non-empty.
        stringValue(source[key]).takeIf(String::isNotEmpty)?.let { options += "$target=$it" }
    }

    private fun addOption(source: JsonObject, options: MutableList<String>, key: String, target: String) {
        string(source, key).takeIf(String::isNotEmpty)?.let { options += "$target=$it" }
    }

    private fun addDNSHijackIfWanted(wanted: Boolean, lines: MutableList<String>) {
        if (!wanted) return
        // Any existing hijack-dns line, matched case-insensitively, wins, so the default is added
        // at most once.
        if (lines.any { it.lowercase(Locale.ROOT).startsWith("hijack-dns") }) return
        lines.add("hijack-dns = *:53")
    }

    private fun addTemplatePlaceholderWarning(name: String, warnings: MutableList<String>, warningKeys: MutableList<String>) {
        // This returns without a warning when the name is not a placeholder.
        val placeholder = templatePlaceholder(name) ?: return
        addWarning(
            warnings,
            warningKeys,
            "template",
            "'" + placeholder + "' is a subscription generator's placeholder, not a policy name: this file is a template that has to be filled in before it can be imported, and every reference to a placeholder is reported below as undefined"
        )
    }

    /**
     * Each call appends to both lists at once. Warnings added straight to warnings get no key
     * entry.
     */
    private fun addWarning(warnings: MutableList<String>, warningKeys: MutableList<String>, key: String, message: String) {
        warnings.add("$key: $message")
        warningKeys.add(key)
    }

}
