package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.URI
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

class KLConfiguration {

    /**
     * Must be initialized before validation runs, since errors are appended to it.
     */
    private lateinit var errorLines: MutableList<KLLine>

    private lateinit var wireGuardSections: Map<String, Map<String, String>>

    private var tailscaleSection: Map<String, String>? = null

    private fun validateTailscaleSection() {
        val section = tailscaleSection
        // An absent or empty section is not validated at all.
        if (section != null && section.isNotEmpty()) {
            val authKey = section["auth-key"]
            val controlServer = section["control-server"]
            if (authKey.isNullOrEmpty()) {
                validateTailscaleSectionFlag(this, "[Tailscale] section requires auth-key")
            } else if (!isTailscaleSectionAuthKeyUsable(authKey, controlServer)) {
                validateTailscaleSectionFlag(this, "[Tailscale] auth-key must start with 'tskey-' when using the official control plane")
            }
            if (!controlServer.isNullOrEmpty()) {
                val resultAsUri = runCatching { URI(controlServer)
                }.getOrNull()
                var str2 = resultAsUri?.scheme?.lowercase()
                // A failed parse, or a URL with no scheme or no host such as "example.com", counts
                // as invalid.
                if (resultAsUri == null || str2.isNullOrEmpty() || resultAsUri.host.isNullOrEmpty()) {
                    validateTailscaleSectionFlag(this, "[Tailscale] control-server is not a valid URL: ${KLLogManager.urlSummary(controlServer, 160)}")
                } else if (str2 != "https" && str2 != "http") {
                    validateTailscaleSectionFlag(this, "[Tailscale] control-server must be an http(s) URL: ${KLLogManager.urlSummary(controlServer, 160)}")
                } else if (str2 == "http") {
                    val level = KLLogLevel.Warning
                    // The message lambda is only evaluated when warnings reach the file log and
                    // logging is not fully off.
                    if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "[Tailscale] control-server uses plain http: ${KLLogManager.urlSummary(controlServer, 160)}" }, level)
                    }
                }
            }
            val set = setOf("auth-key", "control-server", "exit-node", "hostname", "accept-routes", "force-derp", "exit-dns", "direct-quality-guard", "peer-relay", "advertise-exit-node", "advertise-routes")
            // Key names are compared exactly as written, so a differently cased key is reported as
            // unknown.
            for (str2 in section.keys) {
                if (!set.contains(str2)) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "[Tailscale] unknown key '$str2', supported keys: ${set.joinToString(", ")}" }, level)
                    }
                }
            }
            val set2 = setOf("true", "false", "1", "0", "yes", "no", "on", "off")
            for (str3 in listOf<String>("accept-routes", "advertise-exit-node", "direct-quality-guard", "force-derp", "peer-relay")) {
                // Boolean values match case-insensitively, and an empty value is accepted.
                val str4 = section.get(str3)?.lowercase()
                if (!str4.isNullOrEmpty() && !set2.contains(str4)) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "[Tailscale] $str3 expects a boolean value, got '${section[str3]}'" }, level)
                    }
                }
            }
            // A missing key splits into one empty entry, which is dropped below, so no route
            // warning follows.
            val str5 = section.get("advertise-routes") ?: ""
            val parts = str5.split(",")
            val arrayList = java.util.ArrayList<String>(parts.size)
            for (part in parts) {
                StringHelper.addTrimmed(arrayList, part)
            }
            val arrayList2 = java.util.ArrayList<String>()
            for (obj in arrayList) {
                if (obj.isNotEmpty()) {
                    arrayList2.add(obj)
                }
            }
            if (arrayList2.isNotEmpty() && !arrayList2.all { isValidTailscaleCIDR(it) }) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "[Tailscale] advertise-routes contains invalid CIDR entries" }, level)
                }
            }
            // Only routes that pass the CIDR check trigger this notice, so a list of invalid
            // entries alone does not.
            if (tailscaleSectionBoolean(section.get("advertise-exit-node")) || arrayList2.any { isValidTailscaleCIDR(it) }) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "[Tailscale] this node advertises an exit node or subnet routes" }, level)
                }
            }
            val str6 = section.get("exit-dns")
            var str7 = str6?.let { it.trim() } ?: ""
            val locale = Locale.ROOT
            val lowerCase = str7.lowercase(locale)
            // Empty, "auto" and "off" skip the IP check; the value is lowercased here, so only the
            // lowercased text is checked.
            if (lowerCase.length > 0 && lowerCase != "auto" && lowerCase != "off") {
                // A bracketed form such as "[::1]:53" is checked as "::1"; "[]" or a missing ']'
                // leaves an empty string that fails the IP check.
                if (lowerCase.startsWith('[')) {
                    val indexOf = lowerCase.indexOf(']')
                    str7 = if (indexOf > 1) lowerCase.substring(1, indexOf) else ""
                } else {
                    // A bare IPv6 address has at least two colons, so only a single colon makes
                    // the value be split.
                    var s = 0
                    for (i in 0 until lowerCase.length) {
                        if (lowerCase[i] == ':') {
                            s++
                        }
                    }
                    str7 = if (s == 1) lowerCase.substringAfter(':', lowerCase) else lowerCase
                }
                if (!KLUtils.isIPv4(str7) && !KLUtils.isIPv6(str7)) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "[Tailscale] exit-dns is not a valid IP address: ${section["exit-dns"]}" }, level)
                    }
                }
            }
        }
    }

    private fun wireGuardEndpointSignature(sectionName: String): String {
        // Section names match after trimming and ignoring case; the first match wins.
        val sectionMap = wireGuardSections.entries.firstOrNull {
            it.key.trim().equals(sectionName, ignoreCase = true)
        }?.value ?: return "<no section>"
        val host = sectionMap["server"].orEmpty()
        // A missing or non-numeric port becomes 0.
        val port = sectionMap["port"]?.toIntOrNull() ?: 0
        val peers = sectionMap.entries
            .filter { entry ->
                entry.key.equals("peer", ignoreCase = true) ||
                    entry.key.equals("endpoint", ignoreCase = true)
            }
            .joinToString(" | ") { entry ->
                WIREGUARD_ENDPOINT_PATTERN.findAll(entry.value).joinToString(",") { match -> match.groupValues[1] }
            }
        val endpoint = if (host.isNotBlank()) serverEndpointSignature(host, port) else ""
        return "$endpoint ; $peers"
    }

    /**
     * Returns null when the section is missing or has no server, pattern-matching peer, or
     * non-blank endpoint.
     */
    private fun wireGuardPeerEndpointSignature(sectionName: String): String? {
        val sectionMap = wireGuardSections.entries.firstOrNull {
            it.key.trim().equals(sectionName, ignoreCase = true)
        }?.value ?: return null
        if (sectionMap["server"].orEmpty().isNotBlank()) return wireGuardEndpointSignature(sectionName)
        val hasPeerEndpoint = sectionMap.any { (key, value) ->
            (key.equals("peer", ignoreCase = true) || key.equals("endpoint", ignoreCase = true)) &&
                WIREGUARD_ENDPOINT_PATTERN.containsMatchIn(value)
        }
        if (hasPeerEndpoint) return wireGuardEndpointSignature(sectionName)
        val hasEndpoint = sectionMap.any { (key, value) ->
            key.equals("endpoint", ignoreCase = true) && value.isNotBlank()
        }
        return if (hasEndpoint) wireGuardEndpointSignature(sectionName) else null
    }

    /**
     * Keys are matched lowercased; only chain keys get their value quoted.
     */
    private fun writtenWireGuardValue(key: String, value: String): String =
        if (key.lowercase() in AMNEZIA_CHAIN_KEYS) kLPolicyQuotedValue(value) else value

    companion object {

        /**
         * Each error is both attached to a "[Tailscale]" line and logged.
         */
        private fun validateTailscaleSectionFlag(configuration: KLConfiguration, s: String) {
            val line = KLLine("[Tailscale]")
            line.error = s
            configuration.errorLines.add(line)
            configuration.logConfigurationError(s)
        }

        private val WIREGUARD_ENDPOINT_PATTERN: Regex
        private val AMNEZIA_CHAIN_KEYS: Set<String>
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun SHA1Value(): String {
        val md = MessageDigest.getInstance("SHA-1")
        // Feeds the written bytes straight into the digest.
        val sink = object : OutputStream() {
            override fun write(b: Int) {
                md.update(b.toByte())
            }

            override fun write(b: ByteArray, off: Int, len: Int) {
                md.update(b, off, len)
            }
        }
        // Closing the writer flushes its encoder into the digest, so the digest must only be taken
        // after this block ends.
        OutputStreamWriter(sink, Charsets.UTF_8).use { w ->
            appendCanonicalConfiguration(KLConfigurationExportMode.Internal, w)
        }
        // Each of the 20 SHA-1 bytes becomes two lowercase hex digits, giving a 40-character
        // string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
