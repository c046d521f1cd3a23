package com.CalreZa.KLNEKit.Configurations.Import

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.kLPolicyQuotedName
import com.CalreZa.KLNEKit.Configurations.kLPolicyQuotedValue
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import mc.q_2
import mc.r_2
import mc.s_2

object KLConfigImporter {

    private fun appendRuleLine(
        rule: String,
        lines: MutableList<String>,
        tag: String,
        warnings: MutableList<String>,
        notes: MutableList<String>
    ): Boolean {
        // An empty rule is skipped silently, with no warning.
        if (rule.isEmpty()) return false
        // Constructing KLRule serves as the check. Any exception means the rule is dropped with a
        // warning rather than written out.
        if (runCatching { KLRule(rule) }.isFailure) {
            addWarning(warnings, notes, tag, "rule '$rule' has no KLNEKit equivalent and was skipped")
            return false
        }
        lines.add(rule)
        return true
    }

    /** Carries the outbound-level options shared by every protocol: TCP Fast Open, network, detour and the multiplex block. */
    private fun appendSBCommonOptions(
        settings: r_2,
        lines: MutableList<String>,
        tag: String,
        map: Map<String, String>,
        warnings: MutableList<String>,
        notes: MutableList<String>
    ) {
        if (truthy(settings.s("tcp_fast_open"))) lines.add("tfo=true")
        // A TCP-only outbound relays no UDP.
        if (string(settings, "network").lowercase() == "tcp") lines.add("udp-relay=false")
        // sing-box's `detour` maps to `underlying-proxy=`.
        val detour = string(settings, "detour")
        // The detour tag is resolved through map before quoting, so the line names the policy as
        // written in the output.
        if (detour.isNotEmpty()) lines += "underlying-proxy=${kLPolicyQuotedName(resolvedPolicyReference(detour, map))}"
        // multiplex cannot be carried; the outbound is converted without it.
        val multiplex = settings.s("multiplex")
        // A mapping warns only when it is enabled. A null or q_2 value is ignored silently, and
        // any other shape warns.
        if (multiplex is r_2) {
            if (truthy(multiplex.h().s("enabled"))) {
                addWarning(
                    warnings,
                    notes,
                    "$tag.multiplex",
                    "sing-box multiplex (smux / yamux / h2mux with padding) is not the multiplexer " +
                        "KLNEKit implements; the outbound was converted without multiplexing rather " +
                        "than framing traffic the server cannot read"
                )
            }
        } else if (multiplex != null && multiplex !is q_2) {
            addWarning(warnings, notes, "$tag.multiplex", "multiplex is not a mapping and was ignored")
        }
    }

    /**
     * The credentials and TLS options of the `shadowtls` outbound that a node detours through.
     */
    private fun appendSBShadowTLS(
        settings: r_2,
        lines: MutableList<String>,
        tag: String,
        warnings: MutableList<String>,
        notes: MutableList<String>
    ) {
        val password = string(settings, "password")
        if (password.isEmpty()) {
            addWarning(
                warnings,
                notes,
                "$tag.detour",
                "the shadowtls outbound this detours through has no password; ShadowTLS v3 needs one, so the stream went out without it"
            )
            // Returning here also skips the version and TLS lines, so no ShadowTLS options are
            // written at all.
            return
        }
        lines += "shadow-tls-password=${kLPolicyQuotedValue(password)}"
        // Only version 3 is written out explicitly.
        if (string(settings, "version") == "3") lines += "shadow-tls-version=3"
        obj(settings, "tls")?.let { tls ->
            string(tls, "server_name").takeIf { it.isNotEmpty() }?.let { lines += "shadow-tls-sni=${kLPolicyQuotedValue(it)}" }
            if (truthy(tls.s("insecure"))) lines += "skip-cert-verify=true"
            obj(tls, "utls")?.takeIf { truthy(it.s("enabled")) }
                ?.let { string(it, "fingerprint") }
                ?.takeIf { it.isNotEmpty() }
                ?.let { lines += "fingerprint=$it" }
        }
    }

    private fun appendSBShadowsocksPlugin(
        settings: r_2,
        lines: MutableList<String>,
        tag: String,
        warnings: MutableList<String>,
        notes: MutableList<String>
    ) {
        val plugin = string(settings, "plugin").lowercase()
        if (plugin.isEmpty()) return
        val pluginOptions = buildMap {
            // The plugin_opts string is split on ';' and each part at its first '='. For example,
            // "obfs=http; obfs-host=a.b;tls" gives {obfs=http, obfs-host=a.b, tls=true}. Keys are
            // lowercased but values keep their case, and a repeated key keeps its last value.
            string(settings, "plugin_opts").split(";").forEach { part ->
                val option = part.trim()
                if (option.isEmpty()) return@forEach
                val separator = option.indexOf('=')
                if (separator < 0) put(option.lowercase(), "true")
                else put(option.substring(0, separator).lowercase(), option.substring(separator + 1))
            }
        }
        // The plugin name was lowercased above, so the match is case-insensitive. Any plugin not
        // listed here gets a warning and writes no plugin lines.
        when (plugin) {
            "obfs-local", "simple-obfs", "obfs" -> {
                // The mode is taken from obfs first, then from mode. If both are absent or empty,
                // it falls back to http.
                lines += "obfs=" + (pluginOptions["obfs"] ?: pluginOptions["mode"] ?: "").lowercase().ifEmpty { "http" }
                (pluginOptions["obfs-host"] ?: pluginOptions["host"])
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { lines += "obfs_param=$it" }
            }
            "v2ray-plugin" -> {
                val unusedOptions = ArrayList<String>()
                val parts = KLProviderPayloadConverter.v2rayPluginPartsFromOptions(pluginOptions, unusedOptions)
                val partLines = parts.parts
                // A null parts list means the v2ray-plugin mode cannot be mapped. Returning here
                // also skips the per-option warnings, since nothing from the plugin is written.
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
        settings: r_2,
        lines: MutableList<String>,
        tag: String,
        warnings: MutableList<String>
    ) {
        obj(settings, "tls")?.let { tls ->
            if (truthy(tls.s("enabled"))) {
                lines.add("tls=true")
                val sni = string(tls, "server_name")
                if (sni.isNotEmpty()) lines.add("sni=$sni")
                if (truthy(tls.s("insecure"))) lines.add("skip-cert-verify=true")
                // Only the key's presence is checked. An empty certificate entry still warns.
                if (tls.a.containsKey("certificate") || tls.a.containsKey("certificate_path")) {
                    // Warnings added straight to the list get no notes entry. They still begin
                    // with the tag, so appendSection picks them up by prefix.
                    warnings.add("$tag.tls.certificate: a custom CA is not supported by KLNEKit; the server's certificate is checked against the system's trust store")
                }
                // For example, ["h2", "http/1.1"] becomes alpn=h2|http/1.1.
                values(tls.s("alpn")).takeIf { it.isNotEmpty() }?.let { lines.add("alpn=${it.joinToString("|")}") }
                obj(tls, "utls")?.let { string(it, "fingerprint") }?.takeIf { it.isNotEmpty() }?.let { lines.add("fingerprint=$it") }
                obj(tls, "ech")?.takeIf { truthy(it.s("enabled")) }?.let { ech ->
                    lines.add("ech=true")
                    // An inline config takes precedence; config_list is read only when config
                    // gives nothing.
                    val echConfig = echConfigBase64(ech.s("config")).ifEmpty { echConfigBase64(ech.s("config_list")) }
                    if (echConfig.isNotEmpty()) lines.add("ech-config=$echConfig")
                    else if (ech.a.containsKey("config_path")) {
                        val level = KLLogLevel.Warning
                        // The message is built lazily and only logged when Warning passes the file
                        // log level and at least one log section is enabled.
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({ "ECH config_path is not read; the ECH config is looked up instead" }, level)
                        }
                    }
                    // Without a pinned config, the ECH config is looked up for server_name or, failing that, the server.
                    val queryServerName = string(ech, "query_server_name")
                    val looksUpFor = sni.ifEmpty { string(settings, "server") }
                    // The mismatch only matters without a pinned config, and the names are
                    // compared case-insensitively.
                    if (echConfig.isEmpty() && queryServerName.isNotEmpty() && !queryServerName.equals(looksUpFor, ignoreCase = true)) {
                        warnings.add("$tag.tls.ech.query_server_name: the ECH config is looked up for '$looksUpFor', not for '$queryServerName'; set ech-config= to use that name's config")
                    }
                }
                obj(tls, "reality")?.takeIf { truthy(it.s("enabled")) }?.let { reality ->
                    lines.add("reality=true")
                    val publicKey = string(reality, "public_key")
                    if (publicKey.isNotEmpty()) lines.add("public-key=$publicKey")
                    else warnings.add("$tag: tls.reality.public_key is missing; the REALITY handshake cannot succeed without the server's public key")
                    string(reality, "short_id").takeIf { it.isNotEmpty() }?.let { lines.add("short-id=$it") }
                    // REALITY reuses the TLS server_name. It has no server name of its own here.
                    sni.takeIf { it.isNotEmpty() }?.let { lines.add("server-name=$it") }
                    string(reality, "spider_x").takeIf { it.isNotEmpty() }?.let { lines.add("spiderx=$it") }
                }
            }
        }
    }

    /** Carries transport options from sing-box's discriminated `transport` field. */
    private fun appendSBTransportOptions(
        settings: r_2,
        lines: MutableList<String>,
        tag: String,
        warnings: MutableList<String>
    ) {
        obj(settings, "transport")?.let { transport ->
            when (string(transport, "type").lowercase()) {
                "" -> Unit
                "ws" -> {
                    lines.add("ws=true")
                    string(transport, "path").takeIf { it.isNotEmpty() }?.let { lines.add("ws-path=$it") }
                    obj(transport, "headers")?.let { headers ->
                        headers.a.entries.map { (key, value) -> "$key:${KLProviderPayloadConverter.firstStringOf(value)}" }
                            .takeIf { it.isNotEmpty() }
                            ?.let { lines.add("ws-headers=${it.joinToString("|")}") }
                    }
                    if (transport.a.containsKey("max_early_data")) {
                        warnings.add("$tag.transport.max_early_data: not supported by KLNEKit")
                    }
                }
                "xhttp", "splithttp" -> {
                    lines.add("xhttp=true")
                    string(transport, "path").takeIf { it.isNotEmpty() }?.let { lines.add("xhttp-path=$it") }
                    string(transport, "host").takeIf { it.isNotEmpty() }?.let { lines.add("xhttp-host=$it") }
                    // The mode value is lowercased, while path and host keep their case.
                    string(transport, "mode").takeIf { it.isNotEmpty() }?.let { lines.add("xhttp-mode=${it.lowercase()}") }
                    obj(transport, "headers")?.let { headers ->
                        headers.a.entries.map { (key, value) -> "$key:${KLProviderPayloadConverter.firstStringOf(value)}" }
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
        settings: r_2,
        lines: MutableList<String>,
        tag: String,
        warnings: MutableList<String>,
        notes: MutableList<String>
    ) {
        val enabled: Boolean
        var version = 2
        when (val raw = settings.s("udp_over_tcp")) {
            is s_2 -> if (raw.j().a is Boolean) enabled = raw.c() else return
            is r_2 -> {
                val uot = raw.h()
                val versionElement = uot.s("version")
                // A q_2 version is treated as absent and keeps the default without a warning.
                if (versionElement != null && versionElement !is q_2) {
                    val declaredVersion = runCatching { versionElement.e() }.getOrNull()
                    // Only 1 and 2 are accepted. Any other number, or a value e() cannot read,
                    // warns and keeps 2, even when enabled later turns out false.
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
                // A missing or non-scalar enabled leaves UoT off.
                enabled = (uot.s("enabled") as? s_2)?.c() ?: false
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
        // Warnings are matched by the start of their text, so they must begin with the section's
        // tag to appear under it.
        val sectionWarnings = warnings.filter { it.startsWith(prefix) }
        // A section with neither lines nor warnings is left out entirely.
        if (lines.isEmpty() && sectionWarnings.isEmpty()) return
        builder.append("[$name]\n")
        for (line in lines) {
            builder.append(line)
            builder.append('\n')
        }
        for (warning in sectionWarnings) {
            appendWarningComment(builder, warning)
        }
        // The blank line keeps consecutive sections apart.
        builder.append('\n')
    }

}
