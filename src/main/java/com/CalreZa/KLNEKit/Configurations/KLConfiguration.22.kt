package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLuTLSSocket
import java.io.File
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class KLConfiguration {
    var policies: List<KLPolicy> = ArrayList()
        private set

    enum class Section {
        Unknown,
        General,
        Replica,
        Policy,
        PolicyGroup,
        Rule,
        RuleProvider,
        Host,
        URLRewrite,
        HeaderRewrite,
        MitM,
        Mock,
        BodyRewrite,
        Script,
        Module,
        SSIDSuspend,
        WireGuard,
        Tailscale,
        ProxyProvider,
        AdvisorySkip,
        DNS,
        InlineRuleset
    }

    class KLHostRowIndex(val rows: List<KLHost>) {
        val size: Int = rows.size
        private val plain: HashMap<String, MutableList<Int>> = HashMap()
        private val suffixes: ArrayList<String> = ArrayList()
        private val suffixRows: ArrayList<Int> = ArrayList()
        private val patternRows: ArrayList<Int> = ArrayList()

        init {
            // Each row goes to exactly one bucket: exact names, plain "*." suffixes, or patterns checked one by one.
            var idx: Int
            var index: Int
            var ch: Char
            var key: String
            var i: Int = 0
            for (element in rows) {
                idx = i++
                val domain: String = element.domain
                // Rows carrying setRule are always checked through canHandle, whatever their
                // domain looks like.
                if (element.setRule !== null) {
                    patternRows.add(idx)
                } else {
                    var classified = false
                    var startIndex: Int = 0
                    while (startIndex < domain.length) {
                        ch = domain[startIndex]
                        if (PATTERN_CHARACTERS.contains(ch)) {
                            if (domain.startsWith("*.")) {
                                key = domain.substring(1)
                                var plainSuffix = true
                                index = 0
                                while (index < key.length) {
                                    ch = key[index]
                                    if (PATTERN_CHARACTERS.contains(ch)) {
                                        plainSuffix = false
                                        break
                                    }
                                    index++
                                }
                                if (plainSuffix) {
                                    suffixes.add(domain.substring(1))
                                    suffixRows.add(idx)
                                } else {
                                    patternRows.add(idx)
                                }
                            } else {
                                patternRows.add(idx)
                            }
                            classified = true
                            break
                        }
                        startIndex++
                    }
                    if (!classified) {
                        // Duplicate domains share one list, which holds every matching row index
                        // in declaration order.
                        var list = plain.get(domain)
                        if (list === null) {
                            list = ArrayList(1)
                            plain.put(domain, list)
                        }
                        list.add(idx)
                    }
                }
            }
        }

        private fun answers(host: KLHost, domain: String): Boolean {
            return try {
                // A row whose matcher throws counts as not answering, so one bad row cannot abort
                // the whole lookup.
                host.canHandle(domain)
            } catch (e: Throwable) {
                false
            }
        }

        fun rowsAnswering(name: String): List<KLHost> {
            var index: Int = 0
            while (index < name.length) {
                val ch = name[index]
                if (LINE_TERMINATORS.contains(ch)) {
                    // Names with line breaks bypass the index and are checked against every row.
                    val result = ArrayList<KLHost>()
                    for (row in rows) {
                        if (answers(row, name)) {
                            result.add(row)
                        }
                    }
                    return result
                }
                index++
            }
            // Exact rows are matched only by a case-sensitive key lookup, again without canHandle.
            val keySuffixes = plain.get(name)
            // Copies the indexed list, because adding to it directly would grow the list stored in
            // the map and corrupt the index for every later lookup.
            val candidates = ArrayList<Int>(keySuffixes ?: emptyList())
            var index2: Int = 0
            while (index2 < suffixes.size) {
                // Suffix rows are taken on endsWith alone, without canHandle. "*.example.com" is
                // stored as ".example.com", so it matches "a.example.com" but not "example.com".
                if (name.endsWith(suffixes.get(index2))) {
                    candidates.add(suffixRows.get(index2))
                }
                index2++
            }
            for (row in patternRows) {
                if (answers(rows[row], name)) {
                    candidates.add(row)
                }
            }
            if (candidates.isEmpty()) {
                return emptyList()
            }
            // Buckets are gathered one after another, so sorting the indexes restores declaration
            // order. Each index sits in one bucket and so appears at most once.
            candidates.sort()
            val result = ArrayList<KLHost>(candidates.size)
            for (i2 in candidates) {
                result.add(rows[i2])
            }
            return result
        }

        private companion object {
            /**
             * '.' is not listed, so ordinary dotted names stay exact keys. The leading '*' of "*."
             * is what sends a row into the suffix check.
             */
            const val PATTERN_CHARACTERS: String = "\\^$|?*+()[]{}>"
            /**
             * These are the characters java.util.regex treats as line terminators.
             */
            const val LINE_TERMINATORS: String = "\n\r\u0085\u2028\u2029"
        }
    }

    class RedactedRestore(val content: String?, val unrestoredLine: Int, val endpointChange: String? = null, val reason: String? = null)

    class RestoredCredentialLine(val section: String, val line: String, val number: Int, val platform: String? = null)

    class KLDeclaredNameSpeller(names: Iterable<String>) {
        private val declared: HashSet<String> = HashSet()
        private val declaredByKey: HashMap<String, String> = HashMap()
        private val spelled: HashMap<String, String> = HashMap()

        init {
            var byKey: HashMap<String, String>
            for (name in names) {
                // Empty names are never declared, and spelling returns an empty reference
                // unchanged.
                if (name.length == 0) {
                    continue
                }
                this.declared.add(name)
                byKey = this.declaredByKey
                // putIfAbsent keeps the first declared name when several names share a match key.
                byKey.putIfAbsent(kLPolicyNameMatchKey(name), name)
            }
        }

        fun spelling(reference: String): String {
            var resolved: String
            if (reference.length == 0) {
                return reference
            }
            val table = spelled
            val cached: String? = table.get(reference)
            if (cached != null) {
                return cached
            }
            // References starting with a double quote are kept verbatim and never mapped to a
            // declared spelling.
            if (!reference.startsWith("\"")) {
                if (declared.contains(reference)) {
                    resolved = reference
                } else {
                    val canonical = declaredByKey.get(kLPolicyNameMatchKey(reference))
                    if (canonical === null) {
                        resolved = reference
                    } else {
                        resolved = canonical
                    }
                }
            } else {
                resolved = reference
            }
            // Every result is cached, unchanged ones included, so each distinct reference is
            // resolved only once.
            table.put(reference, resolved)
            return resolved
        }

        fun spellings(references: List<String>): List<String> {
            val spelledList: MutableList<String> = ArrayList(references.size)
            for (reference in references) {
                spelledList.add(spelling(reference))
            }
            return spelledList
        }
    }

    class ExpandedLine(val text: String, val sourceLineNum: Int?)

    companion object {
        private val ENCRYPTED_DNS_SERVER_KEY: Regex = Regex("encrypted-dns-server")
        /**
         * Membership is case-sensitive and every entry is lowercase. The sorted map makes
         * iteration alphabetical.
         */
        val AWG_ONLY_KEYS: Set<String> = mapOf("allprivatein" to true, "custom-post-up" to true, "h1" to true, "h2" to true, "h3" to true, "h4" to true, "i1" to true, "i2" to true, "i3" to true, "icmp-ignore-ttl" to true, "icmp6-ignore-ttl" to true, "jc" to true, "jmin" to true, "jmax" to true, "keepalive" to true, "mtu" to true, "persistent-keepalive" to true, "pre-shared-key" to true, "protocol" to true, "s1" to true, "s2" to true, "s3" to true, "s4" to true, "split-dns" to true, "tunnel-ret-dns" to true).toSortedMap().keys
        val ORDERED_OBJECT_SECTIONS: Set<String> = mapOf("ssid-suspend" to true, "advisory-skip" to true, "host" to true, "replica" to true, "wifi" to true, "wifiaccess" to true).toSortedMap().keys
        private val redactServerInfoSwitch: AtomicBoolean = AtomicBoolean(false)

        @JvmStatic
        var redactServerInfo: Boolean
            get() = redactServerInfoSwitch.get()
            set(value) {
                // AtomicBoolean makes a change visible to every thread reading the switch.
                redactServerInfoSwitch.set(value)
            }

        private fun isDNSServerKey(key: String): Boolean {
            // matches() must cover the whole key, so this is an exact compare.
            if (!ENCRYPTED_DNS_SERVER_KEY.matches(key)) {
                if (key.endsWith("dns-server")) {
                    // What precedes "dns-server" must be empty or dash-separated lowercase alphanumeric words.
                    val prefix = key.substring(0, key.length - 10)
                    if (prefix.length == 0) {
                        return true
                    }
                    if (prefix.endsWith("-")) {
                        // "fallback-dns-server" passes. "-dns-server" and "a--dns-server" fail on
                        // an empty word, "Fallback-dns-server" fails on the uppercase letter, and
                        // "xdns-server" fails for lacking the dash.
                        val words = prefix.dropLast(1).split('-')
                        if (words.isEmpty()) {
                            return true
                        }
                        for (word in words) {
                            if (word.length > 0) {
                                for (ch in word) {
                                    if ((ch < 'a' || ch > 'z') && (ch < '0' || ch > '9')) {
                                        return false
                                    }
                                }
                                continue
                            }
                            return false
                        }
                        return true
                    }
                }
                return false
            }
            return true
        }

        fun applyClientFingerprint(global: String, policies: List<KLPolicy>) {
            // An empty global fingerprint leaves every policy untouched.
            if (global.length == 0) {
                return
            }
            if (!policies.isEmpty()) {
                if (!KLuTLSSocket.isSupportedFingerprintName(global)) {
                    val manager = KLLogManager
                    val level = KLLogLevel.Warning
                    // The warning is written only when warnings pass the file log level and some
                    // section is enabled. Either way, no policy is changed.
                    if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                        manager.logFromCaller({ "Unsupported global client fingerprint: $global" }, level)
                        return
                    }
                } else {
                    for (policy in policies) {
                        val tranOptions: KLPolicyTransferOptions = policy.tranOptions
                        // A policy's own fingerprint always wins, and only policies without one
                        // inherit the global.
                        if (tranOptions.fingerprint.length > 0) {
                            continue
                        }
                        // Policies that always run over TLS even without the tls option.
                        val impliesTLS = policy.type == KLPolicyType.ShadowTLS || policy.type == KLPolicyType.AnyTLS
                                || (tranOptions.reality && (policy.type == KLPolicyType.VLESS
                                || policy.type == KLPolicyType.Trojan || policy.type == KLPolicyType.VMess))
                                || (policy.type == KLPolicyType.SS && tranOptions.shadowTLSPassword.length > 0)
                        if (!tranOptions.tls && !impliesTLS) {
                            continue
                        }
                        // SS inherits only with TLS plus WebSocket or with a ShadowTLS password.
                        // TLS policies of types not listed here get nothing.
                        when (policy.type) {
                            KLPolicyType.Trojan, KLPolicyType.VMess, KLPolicyType.VLESS, KLPolicyType.ShadowTLS -> {
                                tranOptions.inheritedFingerprint = global
                            }
                            KLPolicyType.SS -> {
                                if (tranOptions.tls && tranOptions.wsEnable || tranOptions.shadowTLSPassword.length > 0) {
                                    tranOptions.inheritedFingerprint = global
                                }
                            }
                            KLPolicyType.Mono -> {
                                tranOptions.inheritedFingerprint = global
                            }
                            KLPolicyType.AnyTLS -> {
                                tranOptions.inheritedFingerprint = global
                            }
                            else -> {
                            }
                        }
                    }
                }
            }
        }

        internal fun moduleLine(url: URL): String {
            if (!url.protocol.equals("file", true)) {
                // Non-file URLs keep their full text.
                return url.toString()
            } else {
                // toURI().path yields the percent-decoded path. If toURI throws or the path is
                // empty, the raw URL path is used instead.
                val uri: String? = runCatching { url.toURI().path }.getOrNull()
                if (uri != null && uri.length > 0) {
                    return uri
                } else {
                    val fallback = url.path
                    return fallback
                }
            }
        }

        internal fun moduleURL(value: String): URL? {
            var path: String
            var home: String?
            if (value.length == 0) {
                return null
            } else {
                path = value.trim()
                // Values starting with "/" or "~" are file paths. Anything else must parse as a
                // URL, or the result is null.
                if (path.startsWith("/") || path.startsWith("~")) {
                    home = System.getProperty("user.home")
                    if (home === null) {
                        home = ""
                    }
                    if (path == "~") {
                        path = home
                    } else if (path.startsWith("~/")) {
                        // With home "/home/u/", "~/mods/a.conf" gives "/home/u/mods/a.conf";
                        // trimming the slash avoids "//". With no user.home, "~/x" becomes "/x". A
                        // form like "~name/x" is not expanded and resolves against the working
                        // directory.
                        path = home.trimEnd('/') + path.substring(1)
                    }
                    return runCatching { File(path).toURI().toURL() }.getOrNull()
                } else {
                    return runCatching { URL(value) }.getOrNull()
                }
            }
        }

        fun refusesOwnClientFingerprint(policy: KLPolicy): Boolean {
            var useModernVLESS: Boolean
            var underTLSStream: Boolean
            var xtlsWithoutVision: Boolean
            val t: KLPolicyTransferOptions = policy.tranOptions
            val fingerprint: String = t.fingerprint
            val companion = KLuTLSSocket.Companion
            // Only fingerprints that KLuTLSSocket reports as refused go on to the transport checks
            // below.
            if (!companion.refusesFingerprint(fingerprint, true)) {
                return false
            } else {
                // XHTTP restricted to h3 runs over QUIC instead of a TLS stream.
                val quicOnly: Boolean = t.xhttpEnable && t.tls && t.alpn.size == 1 && t.alpn.last() == "h3"
                val type: KLPolicyType = policy.type
                if (type !== KLPolicyType.Trojan && type !== KLPolicyType.VMess) {
                    if (type === KLPolicyType.VLESS) {
                        if (t.reality) {
                            return true
                        } else {
                            // gRPC always qualifies. Otherwise the stream must be TLS (tls, or
                            // xtls with the vision flow), and xtls with any other flow also needs
                            // xhttp.
                            useModernVLESS = t.flow == "xtls-rprx-vision"
                            xtlsWithoutVision = t.xtls && !useModernVLESS
                            underTLSStream = t.tls || t.xtls && useModernVLESS
                            if (quicOnly) {
                                return false
                            } else if (t.grpcEnable || underTLSStream && (!xtlsWithoutVision || t.xhttpEnable)) {
                                return !companion.isNoneFingerprint(fingerprint)
                            } else {
                                return false
                            }
                        }
                    } else if (type === KLPolicyType.ShadowTLS) {
                        return true
                    } else if (type !== KLPolicyType.SS) {
                        if (type !== KLPolicyType.SSR) {
                            if (type === KLPolicyType.Mono) {
                                return t.tls && !companion.isNoneFingerprint(fingerprint)
                            } else if (type === KLPolicyType.AnyTLS) {
                                return !companion.isNoneFingerprint(fingerprint)
                            } else {
                                return false
                            }
                        }
                    }
                    // SS and SSR reach here. A ShadowTLS password refuses outright, while TLS over
                    // WebSocket refuses unless the fingerprint is none.
                    if (t.shadowTLSPassword.length > 0) {
                        return true
                    } else if (t.wsEnable && t.tls) {
                        return !companion.isNoneFingerprint(fingerprint)
                    } else {
                        return false
                    }
                } else if (t.reality) {
                    return true
                } else if (quicOnly) {
                    return false
                } else if (!t.tls && !(t.grpcEnable)) {
                    return false
                } else {
                    return !companion.isNoneFingerprint(fingerprint)
                }
            }
        }

        fun warnRefusedClientFingerprints(policies: List<KLPolicy>) {
            for (policy in policies) {
                // This warns once per refusing policy, under the same log gating as the global
                // fingerprint warning.
                if (refusesOwnClientFingerprint(policy)) {
                    val manager = KLLogManager
                    val level = KLLogLevel.Warning
                    if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                        manager.logFromCaller({ "Policy refuses its own client fingerprint: $policy" }, level)
                    }
                }
            }
        }

        internal fun mitmHostsFromHostnameValue(value: String): List<String> {
            var pattern: String
            var lowered: String
            val hosts: MutableList<String> = ArrayList()
            for (item in value.split(",")) {
                pattern = item.trim()
                if (pattern.length == 0) {
                    continue
                }
                lowered = pattern.lowercase(Locale.ROOT)
                if (lowered.startsWith("%append%")) {
                    // Only one prefix is stripped. It is matched case-insensitively, and the host
                    // text keeps its case. For example, " %APPEND% *.a.com, ,b.com" gives
                    // ["*.a.com", "b.com"].
                    pattern = pattern.substring("%append%".length  /*8*/)
                } else if (lowered.startsWith("%insert%")) {
                    pattern = pattern.substring("%insert%".length  /*8*/)
                }
                pattern = pattern.trim()
                if (pattern.length > 0) {
                    hosts.add(pattern)
                }
            }
            return hosts
        }
    }
}
