package com.CalreZa.KLNEKit.Configurations.Import

import app.util2.e8_2
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.kLPolicyQuotedName
import com.CalreZa.KLNEKit.Configurations.kLPolicyTakeUnwritableValueNote
import mc.n_2
import mc.o_2
import mc.r_2
import java.net.URI
import java.util.Locale

object KLConfigImporter {

    /**
     * Errors end the import with no profile. Warnings and notes are appended to the caller's lists
     * and returned with it.
     */
    private fun importSingBoxJson(
        text: String,
        warnings: MutableList<String>,
        notes: MutableList<String>,
        errors: MutableList<String>
    ): KLConfigImportResult {
        // Blank input fails before the parser is called, with the same message as a non-mapping
        // root.
        if (text.isBlank()) {
            errors.add("sing-box JSON parse failed: root is not a mapping")
            return KLConfigImportResult(null, null, warnings, notes, errors, KLConfigImportFormat.SINGBOX_JSON)
        }
        val root: o_2 = try {
            // JSONC comments are stripped before parsing. A parser exception without a message
            // reports the same text as a non-mapping root.
            e8_2.c(stripJSONCComments(text))
        } catch (e: Exception) {
            errors.add("sing-box JSON parse failed: " + (e.message ?: "root is not a mapping"))
            return KLConfigImportResult(null, null, warnings, notes, errors, KLConfigImportFormat.SINGBOX_JSON)
        }
        if (!root.p()) {
            errors.add("sing-box JSON parse failed: root is not a mapping")
            return KLConfigImportResult(null, null, warnings, notes, errors, KLConfigImportFormat.SINGBOX_JSON)
        }
        val config = root.h()
        // A sing-box profile needs at least one of these sections.
        val hasOutbounds = config.t("outbounds") && config.s("outbounds") is n_2
        val hasRoute = config.t("route") && config.s("route").p()
        val hasEndpoints = config.t("endpoints") && config.s("endpoints") is n_2
        // Any one of these sections is enough. A profile without all three is rejected before any
        // output is built.
        if (!hasOutbounds && !hasRoute && !hasEndpoints) {
            errors.add("sing-box JSON parse failed: no outbounds, endpoints or route section \u2014 this does not look like a sing-box profile")
            return KLConfigImportResult(null, null, warnings, notes, errors, KLConfigImportFormat.SINGBOX_JSON)
        }
        // The raw text is checked, comments included.
        addTemplatePlaceholderWarning(text, warnings, notes)
        val generalLines = ArrayList<String>()
        val proxyLines = ArrayList<String>()
        val groupLines = ArrayList<String>()
        val ruleProviderLines = ArrayList<String>()
        val ruleLines = ArrayList<String>()
        val hostLines = ArrayList<String>()
        val inlineRuleSets = ArrayList<Pair<String, List<String>>>()
        val ruleProviderNames = LinkedHashSet<String>()
        val importedRuleSetTags = LinkedHashSet<String>()
        val pendingSetHosts = ArrayList<SbPendingSetHostEntry>()
        val wireGuardSections = ArrayList<Pair<String, List<String>>>()
        val wireGuardSectionNames = LinkedHashSet<String>()
        val tailscaleLines = ArrayList<String>()
        val policyNames = LinkedHashMap<String, String>()

        val routeRules = obj(config, "route")?.let { array(it, "rules") } ?: emptyList()
        // This is only the initial value. The outbound pass below can also set it to true.
        var hijackDns = routeRules.any { it.p() && string(it.h(), "action").lowercase(Locale.ROOT) == "hijack-dns" }

        // First pass: claim policy names for every tagged outbound.
        array(config, "outbounds")?.let { outbounds ->
            for (outbound in outbounds) {
                if (!outbound.p()) continue
                val fields = outbound.h()
                val tag = string(fields, "tag")
                if (tag.isEmpty()) continue
                // Every later step resolves references through policyNames, so this pass runs
                // first. block and direct map to the built-in policies, and a later duplicate tag
                // overwrites an earlier one. Other tags are claimed through sanitizedPolicyName,
                // which may add warnings.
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
                if (!endpoint.p()) continue
                val fields = endpoint.h()
                val tag = string(fields, "tag")
                if (tag.isEmpty()) continue
                if (string(fields, "type").lowercase(Locale.ROOT) == "tailscale") {
                    if (!tailscaleClaimed) {
                        policyNames[tag] = "TAILSCALE"
                        tailscaleClaimed = true
                    }
                } else {
                    val normalized = normalizedPolicyName(tag)
                    // Endpoint tags that normalize to DIRECT or REJECT are never claimed, so
                    // references to them resolve as the built-in policies.
                    if (normalized != "DIRECT" && normalized != "REJECT") {
                        sanitizedPolicyName(tag, policyNames, warnings)
                    }
                }
            }
        }

        val dns = obj(config, "dns")
        if (dns != null) {
            val dnsHostValues = LinkedHashMap<String, String>()
            val servers = array(dns, "servers")
            if (servers != null) {
                val generalEntriesByTag = LinkedHashMap<String, SbGeneralDNSEntry>()
                var generalEntry: SbGeneralDNSEntry? = null
                servers.forEachIndexed { index, server ->
                    val path = "dns.servers[$index]"
                    val serverTag = if (server.p()) string(server.h(), "tag") else ""
                    val general = singBoxDNSGeneralKey(server)
                    if (general != null && general.second.isNotEmpty()) {
                        val key = general.first
                        val value = general.second
                        val detour = if (server.p()) string(server.h(), "detour") else ""
                        // A detour of "direct", in any case, adds nothing. Spaces are encoded
                        // because the name sits inside a #proxy= suffix. Example: if the detour
                        // resolves to "My Node", the suffix is "#proxy=My%20Node".
                        val proxySuffix = if (detour.isNotEmpty() && detour.lowercase(Locale.ROOT) != "direct") {
                            "#proxy=" + resolvedPolicyReference(detour, policyNames).replace(" ", "%20")
                        } else {
                            ""
                        }
                        val entry = SbGeneralDNSEntry(key, value + proxySuffix, path)
                        // An untagged server can only act as the index-0 default. DNS rules cannot
                        // refer to it.
                        if (serverTag.isNotEmpty()) {
                            generalEntriesByTag[serverTag] = entry
                            // The host value is built from the unsuffixed value plus the suffix,
                            // separately from the [General] entry.
                            dnsHostValues[serverTag] = sbHostValueForDNSKey(key, value, proxySuffix, path, warnings, notes)
                        }
                        if (index == 0) {
                            generalEntry = entry
                        }
                        return@forEachIndexed
                    }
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
                    // A dns.final that names an unknown or untagged resolver replaces the index-0
                    // fallback with null, so no DNS line is written even when the first server
                    // could be dialed.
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
                if (!rule.p()) {
                    addWarning(warnings, notes, path, "DNS rule is not a mapping and was dropped")
                } else {
                    // DNS rules that name a rule_set are deferred into pendingSetHosts, because
                    // route.rule_set is imported further down. Other rules become host lines now.
                    sbAppendHostLinesForDNSRule(rule.h(), dnsHostValues, hostLines, pendingSetHosts, path, warnings, notes)
                }
            }
        }

        array(config, "inbounds")?.forEachIndexed { index, inbound ->
            if (!inbound.p()) return@forEachIndexed
            val fields = inbound.h()
            val type = string(fields, "type").lowercase(Locale.ROOT)
            val listenPort = string(fields, "listen_port")
            val listen = string(fields, "listen")
            // The port is checked before the type. An inbound with a missing, non-numeric or
            // non-positive listen_port is skipped silently, including unknown types that would
            // otherwise draw a warning.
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
            if (listen.isNotEmpty() && listen != "127.0.0.1" && listen != "::1") {
                generalLines.add("allow-wifi-access = true")
            }
        }

        val experimental = obj(config, "experimental")
        if (experimental != null) {
            val clashApi = experimental.s("clash_api")
            if (clashApi != null && clashApi.p()) {
                val fields = clashApi.h()
                string(fields, "external_controller").takeIf { it.isNotEmpty() }?.let {
                    generalLines.add("external-http-controller = $it")
                }
                string(fields, "secret").takeIf { it.isNotEmpty() }?.let {
                    generalLines.add("external-http-secret = $it")
                }
                // The key's presence alone enables the UI. Its value is never read.
                if (fields.t("external_ui")) {
                    generalLines.add("external-http-ui = true")
                }
            } else if (clashApi != null && !clashApi.o()) {
                addWarning(warnings, notes, "experimental.clash_api", "clash_api is not a mapping and was ignored")
            }
        }

        val log = obj(config, "log")
        if (log != null) {
            // error collapses into fatal, and trace joins debug as verbose. A missing or unknown
            // level writes no loglevel line.
            val levels = mapOf(
                "panic" to "fatal", "fatal" to "fatal", "error" to "fatal",
                "warn" to "warning", "info" to "info", "debug" to "verbose",
                "trace" to "verbose"
            )
            levels[string(log, "level").lowercase(Locale.ROOT)]?.let {
                generalLines.add("loglevel = $it")
            }
        }

        // ShadowTLS outbounds by tag, for outbounds that detour through them.
        val shadowTlsByTag = LinkedHashMap<String, r_2>()
        // This is a separate pass so an outbound can detour through a ShadowTLS outbound listed
        // after it.
        array(config, "outbounds")?.let { outbounds ->
            for (outbound in outbounds) {
                if (!outbound.p()) continue
                val fields = outbound.h()
                val tag = string(fields, "tag")
                if (string(fields, "type").lowercase(Locale.ROOT) == "shadowtls" && tag.isNotEmpty()) {
                    shadowTlsByTag[tag] = fields
                }
            }
        }

        array(config, "outbounds")?.forEachIndexed { index, outbound ->
            if (!outbound.p()) return@forEachIndexed
            val fields = outbound.h()
            val type = string(fields, "type").lowercase(Locale.ROOT)
            // selector and urltest become group lines. Every other type, shadowtls included, goes
            // through convertSingBoxOutbound.
            if (type != "selector" && type != "urltest") {
                // Clear the unwritable-value note, then check whether this conversion set it.
                kLPolicyTakeUnwritableValueNote()
                val line = convertSingBoxOutbound(fields, warnings, notes, "outbounds[$index]", policyNames, shadowTlsByTag)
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
                singBoxGroupLine(fields, "outbounds[$index]", warnings, notes, policyNames)?.let {
                    groupLines.add(it)
                }
            }
        }

        array(config, "endpoints")?.forEachIndexed { index, endpoint ->
            if (!endpoint.p()) return@forEachIndexed
            val fields = endpoint.h()
            var type = string(fields, "type").lowercase(Locale.ROOT)
            val tag = string(fields, "tag")
            val policy = resolvedPolicyReference(tag, policyNames)
            val path = "endpoints[$index]"
            if (type == "wireguard") {
                if (truthy(fields.s("system"))) {
                    addWarning(
                        warnings, notes, path,
                        "a system WireGuard interface is not supported by KLNEKit; configure private_key directly"
                    )
                } else {
                    val privateKey = string(fields, "private_key")
                    // Peers that fail the check are dropped before the first is chosen, so the
                    // extra-peer count covers only the kept ones. Example: three kept peers give
                    // "2 extra peer(s)".
                    val peers = array(fields, "peers")?.filter { it.p() }?.map { it.h() } ?: emptyList()
                    val peer = peers.firstOrNull()
                    val address = peer?.let { string(it, "address") } ?: ""
                    val port = peer?.let { string(it, "port") } ?: ""
                    val publicKey = peer?.let { string(it, "public_key") } ?: ""
                    if (policy.isNotEmpty() && privateKey.isNotEmpty() && peer != null &&
                        address.isNotEmpty() && port.isNotEmpty() && publicKey.isNotEmpty()
                    ) {
                        if (peers.size > 1) {
                            addWarning(
                                warnings, notes, "$path.peers",
                                "KLNEKit configures a single WireGuard peer; ${peers.size - 1} extra peer(s) were dropped"
                            )
                        }
                        val allowedIps = values(peer.s("allowed_ips"))
                        // All endpoints share wireGuardSectionNames.
                        val sectionName = sbWireGuardSectionName(policy, wireGuardSectionNames)
                        val sectionLines = arrayListOf(
                            "server = $address", "port = $port",
                            "private-key = $privateKey", "peer-public-key = $publicKey"
                        )
                        val selfAddresses = sbSelfAddresses(fields.s("address"))
                        selfAddresses["v4"]?.let { sectionLines.add("self-ip = $it") }
                        selfAddresses["v6"]?.let { sectionLines.add("self-ip-v6 = $it") }
                        string(peer, "pre_shared_key").takeIf { it.isNotEmpty() }?.let {
                            sectionLines.add("preshared-key = $it")
                        }
                        singBoxDurationSeconds(peer.s("persistent_keepalive_interval"))?.takeIf { it.isNotEmpty() }?.let {
                            sectionLines.add("keepalive = $it")
                        }
                        string(fields, "mtu").takeIf { it.isNotEmpty() }?.let {
                            sectionLines.add("wg-mtu = $it")
                        }
                        sbJoinedReserved(peer.s("reserved")).takeIf { it.isNotEmpty() }?.let {
                            sectionLines.add("reserved = $it")
                        }
                        if (allowedIps.isNotEmpty()) {
                            sectionLines.add("allowed-ips = " + allowedIps.joinToString(", "))
                        }
                        wireGuardSections.add(sectionName to sectionLines)
                        val detour = string(fields, "detour")
                        val detourPolicy = if (detour.isNotEmpty()) resolvedPolicyReference(detour, policyNames) else ""
                        var line = "$policy = wireguard, section-name=$sectionName"
                        // A detour that resolves to DIRECT, in any case, adds no underlying-proxy.
                        // Any other detour is written as a quoted policy name.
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
                // A tailscale endpoint is emitted only if the first pass gave its tag TAILSCALE
                // and nothing was emitted yet. If an earlier endpoint with the same tag failed, a
                // later one with that tag can still be emitted.
                if (policyNames[tag] == "TAILSCALE" && tailscaleLines.isEmpty()) {
                    val detour = string(fields, "detour")
                    val detourPolicy = if (detour.isNotEmpty()) resolvedPolicyReference(detour, policyNames) else ""
                    // A non-direct detour blocks the whole section rather than being ignored.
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
                                // An explicit false is written as well. Only the key's presence
                                // and the value's check decide whether a line appears.
                                if (fields.t("accept_routes") && !fields.s("accept_routes").o()) {
                                    tailscaleLines.add("accept-routes = " + if (truthy(fields.s("accept_routes"))) "true" else "false")
                                }
                                if (fields.t("advertise_exit_node") && !fields.s("advertise_exit_node").o()) {
                                    tailscaleLines.add(
                                        "advertise-exit-node = " + if (truthy(fields.s("advertise_exit_node"))) "true" else "false"
                                    )
                                }
                                values(fields.s("advertise_routes")).takeIf { it.isNotEmpty() }?.let {
                                    tailscaleLines.add("advertise-routes = " + it.joinToString(", "))
                                }
                                // These options draw a warning only when they are present.
                                for (option in listOf("state_directory", "ephemeral", "exit_node_allow_lan_access", "udp_timeout")) {
                                    if (fields.t(option) && !fields.s(option).o()) {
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
                // A missing type is shown as "(missing)" so the warning never quotes an empty
                // string.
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
            // http_clients is read from the top level of the profile, not from route.
            array(config, "http_clients")?.let { httpClients ->
                for (client in httpClients) {
                    if (!client.p()) continue
                    val tag = string(client.h(), "tag")
                    if (tag.isNotEmpty()) {
                        httpClientDetours[tag] = string(client.h(), "detour")
                    }
                }
            }
            var defaultHttpClient = string(route, "default_http_client")
            if (defaultHttpClient.isEmpty()) {
                // With no default_http_client, the first tagged client in document order is used.
                defaultHttpClient = httpClientDetours.keys.firstOrNull() ?: ""
            }
            val finalOutbound = string(route, "final")
            array(route, "rule_set")?.forEachIndexed { index, item ->
                if (!item.p()) return@forEachIndexed
                val ruleSet = item.h()
                val path = "route.rule_set[$index]"
                val tag = string(ruleSet, "tag")
                if (string(ruleSet, "type").lowercase(Locale.ROOT) == "inline") {
                    if (tag.isEmpty()) {
                        addWarning(warnings, notes, path, "rule_set requires a tag")
                    } else {
                        val payload = ArrayList<String>()
                        array(ruleSet, "rules")?.forEachIndexed { ruleIndex, rule ->
                            val rulePath = "$path.rules[$ruleIndex]"
                            if (!rule.p()) {
                                addWarning(warnings, notes, rulePath, "inline rule is not a mapping and was dropped")
                            } else {
                                KLProviderPayloadConverter.singBoxPayloadLinesForHeadlessRule(rule.h()) { message ->
                                    addWarning(warnings, notes, rulePath, message)
                                }?.let { payload.addAll(it) }
                            }
                        }
                        // An empty inline set is still written and its tag recorded, so rules that
                        // reference it resolve but match nothing.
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
                    val line = singBoxRuleProviderLine(
                        ruleSet, path, warnings, notes, ruleProviderNames,
                        downloadPolicyReference(
                            ruleSetDownloadDetour(httpClientDetours, warnings, notes, finalOutbound, defaultHttpClient, ruleSet, path),
                            policyNames
                        )
                    )
                    if (line != null) {
                        ruleProviderLines.add(line)
                        importedRuleSetTags.add(tag)
                    }
                }
            }
            // Rules are converted after every rule_set, so ruleProviderNames is complete by the
            // time rules look up providers.
            array(route, "rules")?.forEachIndexed { index, rule ->
                if (rule.p()) {
                    appendSingBoxRouteRules(rule.h(), ruleLines, warnings, notes, "route.rules[$index]", ruleProviderNames, policyNames)
                }
            }
            // FINAL is appended after all converted rules. An empty or unresolvable final adds no
            // line.
            val finalPolicy = resolvedPolicyReference(string(route, "final"), policyNames)
            if (finalPolicy.isNotEmpty()) {
                appendRuleLine("FINAL,$finalPolicy", ruleLines, "route.final", warnings, notes)
            }
        }

        // DNS rules that name a rule_set only become [Host] lines once that set was imported.
        for (entry in pendingSetHosts) {
            // Every remote rule set that produced a provider line, and every tagged inline set, is
            // recorded in importedRuleSetTags. Any other tag drops its deferred host entry.
            if (!importedRuleSetTags.contains(entry.tag)) {
                addWarning(
                    warnings, notes, entry.sourcePath,
                    "the DNS rule naming rule_set '${entry.tag}' was dropped because that set could not be imported"
                )
                continue
            }
            val hostLine = "RULE-SET:${entry.tag} = ${entry.value}"
            // Building a KLHost serves only as a check. A thrown exception skips the entry, and
            // duplicate lines are written once.
            if (runCatching { KLHost(hostLine) }.isFailure) {
                addWarning(
                    warnings, notes, entry.sourcePath,
                    "[Host] entry '$hostLine' is not accepted by KLNEKit and was skipped"
                )
            } else if (!hostLines.contains(hostLine)) {
                hostLines.add(hostLine)
            }
        }

        // This runs after every pass, because hijackDns is set both by a hijack-dns route action
        // and by any "dns" outbound.
        addDNSHijackIfWanted(hijackDns, generalLines)
        val builder = StringBuilder()
        // Sections and warning groups are written in this fixed order. Each prefix places the
        // warnings whose paths start with it.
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
}
