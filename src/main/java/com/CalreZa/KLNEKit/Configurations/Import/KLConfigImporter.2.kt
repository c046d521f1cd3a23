package com.CalreZa.KLNEKit.Configurations.Import

object KLConfigImporter {

    /**
     * Clash/mihomo resolver pool keys paired with the KLNEKit `[DNS]` key each one becomes.
     */
    private val MIHOMO_DNS_POOL_KEYS = listOf(
        "direct-nameserver" to "direct-dns-server",
        "proxy-server-nameserver" to "proxy-dns-server"
    )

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
            val ip = when (v) { is List<*> -> v.map { stringValue(it) }.filter { it.isNotEmpty() }.joinToString(", "); else -> stringValue(v) }
            if (domain.isNotEmpty() && ip.isNotEmpty()) hostLines.add("$domain = $ip")
        }

        // `hosts` is converted even when there is no `dns` section.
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
                // `nameserver` is read before `fallback`, so primary servers come first in each
                // group. A server already in its group is not added again.
                groups.getOrPut(classified.first) { mutableListOf() }.let { if (!it.contains(classified.second)) it.add(classified.second) }
            }
        }
        // `fallback` servers were grouped with the primary ones above.
        val fallbackCount = (d["fallback"] as? List<*>)?.size ?: 0
        // This counts the raw `fallback` list, so it still warns when every fallback entry was
        // dropped above.
        if (fallbackCount > 0) addWarning(
            emitted, warnings,
            "dns.fallback",
            "KLNEKit queries every configured resolver concurrently, so fallback servers were merged into the primary list"
        )
        // Groups are written in this fixed order. A group whose key is outside this list is never
        // written.
        for (key in listOf("dns-server", "doh", "dot", "doq", "doh3")) {
            val servers = groups[key] ?: continue
            if (servers.isNotEmpty()) lines.add("$key = ${servers.joinToString(", ")}")
        }
        // Each Clash pool is written under its KLNEKit `*-dns-server` key.
        for ((key, label) in MIHOMO_DNS_POOL_KEYS) {
            val servers = d[key] as? List<*> ?: continue
            if (servers.isEmpty()) continue
            // The set drops repeated servers and keeps them in first-seen order.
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
        val fakeFilter = (d["fake-ip-filter"] as? List<*>)?.map { mihomoDomainPattern(stringValue(it)) }?.filter { it.isNotEmpty() } ?: emptyList()
        if (fakeFilter.isNotEmpty()) lines.add("always-real-ip = ${fakeFilter.joinToString(", ")}")

        // `nameserver-policy` keys become `[Host]` entries:
        //  * domain keys -> an entry mapping the pattern to the resolver;
        //  * `rule-set:<name>` -> a `RULE-SET:<name>` entry, only for a defined,
        //    non-inline rule-provider; other references are warned;
        //  * GEOSITE keys -> warned and dropped.
        (d["nameserver-policy"] as? Map<*, *>)?.let { policy ->
            val inlineProviders = mutableSetOf<String>()
            // Any provider whose type is not `inline` counts as a domain provider, whatever its
            // type. An entry with an empty name or a non-map body is in neither set, so a
            // reference to it gets the "not defined" warning.
            val domainProviders = mutableSetOf<String>()
            (top["rule-providers"] as? Map<*, *>)?.forEach { (k, v) ->
                val name = stringValue(k)
                if (name.isEmpty() || v !is Map<*, *>) return@forEach
                if (stringValue(v["type"]).lowercase() == "inline") inlineProviders.add(name)
                else domainProviders.add(name)
            }
            for ((k, v) in policy) {
                val pattern = stringValue(k)
                // A single resolver value is treated as a one-element group.
                val servers = (v as? List<*>) ?: listOf(v ?: "")
                // The resolver string is built once per policy key, before the key is split, so
                // every comma-separated member of that key gets the same resolver.
                val host = mihomoHostDNSValueForResolvers(servers, "dns.nameserver-policy.$pattern", emitted, warnings)
                // A failed resolver drops every member of the key at once, with a single warning
                // that names only the first server.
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
                    when {
                        // The prefix is matched case-insensitively, so `GEOSITE:cn` is caught too.
                        policyKey.lowercase().startsWith("geosite:") -> addWarning(emitted, warnings,
                            "dns.nameserver-policy",
                            "nameserver-policy key '$policyKey' needs GEOSITE, which KLNEKit does not support; the entry was dropped")

                        policyKey.lowercase().startsWith("rule-set:") -> {
                            // The prefix is matched in lowercase, but the name is cut from the
                            // original key, so the name keeps its case and must match a provider
                            // name exactly.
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
                            // A key that gives an empty domain pattern is skipped without a
                            // warning.
                            val domain = mihomoDomainPattern(policyKey)
                            if (domain.isNotEmpty()) hostLines.add("$domain = $host")
                        }
                    }
                }
            }
        }

        // Any value here, even `false`, raises the warning.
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
        // The mode is compared case-insensitively, so `Blacklist` raises no warning.
        if (fakeFilterMode.isNotEmpty() && fakeFilterMode != "blacklist") addWarning(
            emitted, warnings,
            "dns.fake-ip-filter-mode",
            "fake-ip-filter-mode '$fakeFilterMode' inverts the filter; KLNEKit's always-real-ip is a blacklist only, so the list was kept as a blacklist and every other domain still gets a fake IP"
        )
        // Only a disabled `use-system-hosts` is written; `use-hosts` has no KLNEKit key.
        if (d["use-system-hosts"] != null && !truthy(d["use-system-hosts"])) lines.add("read-etc-hosts = false")
        if (d["use-hosts"] != null && !truthy(d["use-hosts"])) addWarning(
            emitted, warnings,
            "dns.use-hosts",
            "use-hosts is off in the source profile; KLNEKit always consults its [Host] table and has no switch to turn that off (use-system-hosts, which covers the system hosts file, does have one)"
        )
        // The warning text uses the first default nameserver in its example `[Host]` line.
        val defaultNameserver = stringListValue(d["default-nameserver"])
        if (defaultNameserver.isNotEmpty()) addWarning(
            emitted, warnings,
            "dns.default-nameserver",
            "default-nameserver (${defaultNameserver.joinToString(", ")}) bootstraps the resolvers' own hostnames; KLNEKit resolves those through the system resolver instead, and a [Host] line per encrypted resolver (`dns.example = server:${defaultNameserver.first()}`) is the way to pin them"
        )
        // Only presence is checked, so each listed key warns whatever its value.
        for (key in listOf("fake-ip-range", "respect-rules", "prefer-h3", "cache-algorithm", "direct-nameserver-follow-policy", "ipv6-timeout", "listen")) {
            if (d[key] != null) addWarning(
                emitted, warnings,
                "dns.$key",
                "Clash DNS option '$key' has no KLNEKit equivalent and was dropped"
            )
        }
    }

    /**
     * Maps Clash top-level settings to KLNEKit general keys. Anything that cannot be expressed is
     * reported through addWarning.
     */
    private fun appendMihomoGeneral(
        top: Map<String, Any?>,
        lines: MutableList<String>,
        emitted: MutableList<String>,
        warnings: MutableList<String>
    ) {
        // `mixed-port` takes precedence over `port` for the HTTP listener.
        val mixedPort = stringValue(top["mixed-port"]).toIntOrNull() ?: 0
        // A missing, non-numeric or non-positive port becomes 0 and is ignored. With `mixed-port:
        // 7890` and `port: 7891`, only `port = 7890` is written, and `port` is dropped without a
        // warning.
        val httpPort = stringValue(top["port"]).toIntOrNull() ?: 0
        val socksPort = stringValue(top["socks-port"]).toIntOrNull() ?: 0
        if (mixedPort > 0) {
            lines.add("port = $mixedPort")
            // The warning is raised only when no usable `socks-port` is given.
            if (socksPort <= 0) addWarning(
                emitted, warnings,
                "general.mixed-port",
                "mixed-port was mapped to the HTTP listener; KLNEKit needs a separate socks-port for SOCKS5"
            )
        } else if (httpPort > 0) {
            lines.add("port = $httpPort")
        }
        if (socksPort > 0) lines.add("socks-port = $socksPort")
        // When the key is present, its value is written out as an explicit `true` or `false`.
        if (top["allow-lan"] != null) lines.add("allow-wifi-access = ${if (truthy(top["allow-lan"])) "true" else "false"}")
        if (top["ipv6"] != null) lines.add("ipv6 = ${if (truthy(top["ipv6"])) "true" else "false"}")
        // A level not listed here writes no `loglevel` line. Clash `error` becomes `fatal`.
        val logMap = mapOf("silent" to "none", "error" to "fatal", "warning" to "warning", "info" to "info", "debug" to "verbose")
        logMap[stringValue(top["log-level"]).lowercase()]?.let { lines.add("loglevel = $it") }
        // An empty controller address counts as absent. `secret` is written only together with a
        // controller.
        val externalController = stringValue(top["external-controller"]).ifEmpty { null }
        if (externalController != null) {
            lines.add("external-http-controller = $externalController")
            stringValue(top["secret"]).takeIf { it.isNotEmpty() }?.let { lines.add("external-http-secret = $it") }
        }
        // The key's presence alone turns the UI on, even when its value is false.
        if (top["external-ui"] != null) lines.add("external-http-ui = true")
        // `*` binds every address.
        val bindAddress = stringValue(top["bind-address"])
        if (bindAddress.isNotEmpty()) {
            // The same address is written for both the HTTP and SOCKS listeners.
            val address = if (bindAddress == "*") "0.0.0.0" else bindAddress
            lines.add("interface = $address")
            lines.add("socks-interface = $address")
            if (truthy(top["allow-lan"]) && address != "0.0.0.0") addWarning(
                emitted, warnings,
                "general.bind-address",
                "bind-address '$bindAddress' was written, but allow-lan is on and KLNEKit's allow-wifi-access binds every address; drop allow-wifi-access to keep the narrower bind"
            )
        }
        for (credentials in stringListValue(top["authentication"])) {
            // Only the presence of `:` is checked, so an entry like `user:` with an empty password
            // is kept as written.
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
            // A missing or empty `allow-origins` list counts the same as `*` and turns CORS on.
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
            // Only presence is checked, so each listed key warns whatever its value.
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
        // The check is case-insensitive, so `Rule` raises no warning.
        if (mode.isNotEmpty() && mode != "rule") addWarning(
            emitted, warnings,
            "general.mode",
            "Clash operating mode '$mode' is a runtime switch in KLNEKit, not a config key; the converted profile uses rule mode"
        )
        stringValue(top["global-client-fingerprint"]).takeIf { it.isNotEmpty() }?.let { lines.add("global-client-fingerprint = $it") }
        if (top["tcp-concurrent"] != null) addWarning(
            emitted, warnings,
            "general.tcp-concurrent",
            "tcp-concurrent has no switch in KLNEKit; the kernel races up to five resolved addresses of a destination where the platform allows it, and connects to the first elsewhere"
        )
        for (key in listOf("interface-name", "routing-mark", "geodata-mode", "geox-url", "find-process-mode", "unified-delay", "keep-alive-interval", "profile", "tproxy-port", "redir-port", "lan-allowed-ips", "keep-alive-idle", "global-ua", "etag-support", "geo-auto-update", "geo-update-interval", "external-controller-tls", "skip-auth-prefixes", "listeners", "tunnels", "ntp")) {
            if (top[key] != null) addWarning(
                emitted, warnings,
                "general.$key",
                "Clash option '$key' has no KLNEKit equivalent and was dropped"
            )
        }
    }

}
