package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Import.KLShareLinkImporter
import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLMock
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSuspend
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.net.URI
import java.util.Locale

class KLConfiguration {
    companion object {
        /**
         * These lateinit values must be assigned before a wireguard or dns line is processed, or
         * access throws UninitializedPropertyAccessException.
         */
        private lateinit var WIREGUARD_ENDPOINT_PATTERN: Regex
        private lateinit var WIREGUARD_PEER_KEY_PATTERN: Regex
        private lateinit var DNS_SECTION_GENERAL_KEYS: Set<String>
    }

    private var tailscaleSection: Map<String, String>? = null
    private val canonicalizedSourceLines: MutableMap<Int, String> = mutableMapOf()
    private val moduleVariableLineNums: MutableSet<Int> = mutableSetOf()
    private val parsedObjectLineNums: MutableMap<String, Set<Int>> = mutableMapOf()
    private var modules: List<String> = emptyList()
    private var policies: List<KLPolicy>? = null
    private var hosts: List<KLHost> = emptyList()
    private val hostSSIDLineNums: MutableSet<Int> = mutableSetOf()
    private var suspends: List<KLSSIDSuspend> = emptyList()

    private fun registerResolver(rawResolver: String?, scheme: String, defaultPort: Int) {
        val resolverText = rawResolver ?: ""
        // Anything after '#' is dropped before the host is read.
        val host = resolverText.substringBefore('#').trim()
        if (host.isEmpty() || resolverNamesNoServer(host)) return
        val locale = Locale.ROOT
        val hasResolverScheme = host.contains("://")
        val urlText = if (hasResolverScheme) host else scheme + host
        KLServerInfoRedactor.registerProfileURLs(urlText)
        var hasPath = false
        var port: Int? = null
        val hostname: String
        if (hasResolverScheme || scheme == "https://") {
            // An unparsable URL or one without a host registers nothing beyond the profile URL
            // above.
            val parsed = runCatching { URI(urlText) }.getOrNull() ?: return
            hostname = parsed.host ?: return
            // URI reports a missing port as -1, which becomes null here.
            port = parsed.port.takeIf { it > 0 }
            // A resolver URL with a real path is registered verbatim below as well.
            val path = parsed.rawPath
            hasPath = !path.isNullOrEmpty() && path != "/"
        } else if (host.startsWith("[")) {
            val hostEnd = host.indexOf(']')
            // Covers "[]" (index 1) and a missing ']' (index -1).
            if (hostEnd <= 1) return
            hostname = host.substring(1, hostEnd)
            val rest = host.substring(hostEnd + 1).removePrefix(":")
            // "[::1]:5353" gives hostname "::1" and port 5353.
            port = rest.substringBefore(':').toIntOrNull()
        } else if (KLUtils.isIPv6(host)) {
            // A bare IPv6 address carries no port, since its colons cannot be split.
            hostname = host
        } else {
            val parts = host.split(':')
            hostname = parts[0]
            port = if (parts.size in 2..3) parts[1].toIntOrNull() else null
        }
        // Locale.ROOT keeps lowercasing independent of the device locale.
        val hostValue = hostname.removePrefix("[").removeSuffix("]").lowercase(locale)
        if (hostValue.isEmpty()) return
        // Ports outside 1..65535 are treated as absent.
        val explicitPort = port?.takeIf { it in 1..65535 }
        // The written host text is registered verbatim only when it has no scheme and carries a
        // port or path, with its lowercase form added when that differs.
        if (!hasResolverScheme && (explicitPort != null || hasPath)) {
            KLServerInfoRedactor.registerServerValue(host)
            if (host.lowercase(locale) != host)
                KLServerInfoRedactor.registerServerValue(host.lowercase(locale))
        }
        val dohPort = explicitPort ?: defaultPort
        if (dohPort > 0) {
            // An IPv6 host is registered both bracketed and unbracketed, e.g. "[::1]:853" and
            // "::1:853".
            if (hostValue.contains(':')) {
                KLServerInfoRedactor.registerServerValue("[$hostValue]:$dohPort")
                KLServerInfoRedactor.registerServerValue("$hostValue:$dohPort")
            } else {
                KLServerInfoRedactor.registerServerValue("$hostValue:$dohPort")
            }
        }
    }

    private fun registerSchemedResolver(rawResolver: String?) {
        val resolver = rawResolver?.trim()?.toString().orEmpty()
        val lower = resolver.lowercase(Locale.ROOT)
        when {
            // tls and quic resolvers default to port 853; https passes 0, so no host:port form is
            // registered unless a port is written.
            lower.startsWith("tls://") -> registerResolver(resolver, "tls://", 853)
            lower.startsWith("quic://") -> registerResolver(resolver, "quic://", 853)
            lower.startsWith("h3://") -> registerResolver("https://${resolver.substring(5)}", "https://", 0)
            lower.startsWith("https://") -> registerResolver(resolver, "https://", 0)
        }
    }

    private fun registerShareLinkComment(line: String, collected: MutableList<String>): Boolean {
        val content = KLLine.contentStringOf(line).substringAfter('=', "").trim()
        if (!KLShareLinkImporter.isShareLink(content)) return false
        val imported = KLShareLinkImporter.importShareLink(content)
        imported.policies.forEach { policy ->
            policy.registerServerInfo()
            if (policy.host.isNotEmpty()) collected.add(policy.host)
        }
        // True only when the link yielded at least one policy; hosts that are empty are not
        // collected.
        return imported.policies.isNotEmpty()
    }

    private fun registerWrittenServerInfo(lines: List<String>, hostList: List<KLHost>): List<String> {
        val proxyHosts = mutableListOf<String>()
        val sections = KLConfigurationRedaction.SectionTracker("unknown")
        for (raw in lines) {
            val platformLine = KLConfigurationRedaction.platformOfLine(raw)
            val body = platformLine?.inner ?: raw
            val header = if (body.trimStart().startsWith("[")) KLConfigurationRedaction.sectionOfHeader(body) else null
            if (header != null) {
                sections.enter(header, platformLine?.platform)
                continue
            }
            val section = sections.sectionFor(platformLine?.platform)
            val trailingComment = KLConfigurationRedaction.commentContent(body)?.second
            // Only platform-prefixed lines or lines with a trailing comment are scanned; for a
            // commented line, the comment text is what is inspected.
            if (platformLine == null && trailingComment == null) continue
            val content = trailingComment ?: body
            val resolvedContent = resolveModuleVariables(content)
            // The node-shape check uses the resolved text, while the comment check uses the text
            // as written.
            if (section != "proxy" && !KLConfigurationRedaction.lineIsNodeShaped(resolvedContent)) {
                // A share link kept in a comment still registers its server info.
                if (KLConfigurationRedaction.commentLooksLikeNode(content)
                    && registerShareLinkComment(resolvedContent, proxyHosts)) continue
                if (section == "wireguard") {
                    val value = KLLine.contentStringOf(content).substringAfter('=', "").trim()
                    val config = KLLine.contentStringOf(content)
                    val key = config.substringBefore('=').trim().lowercase(Locale.ROOT)
                    if (key == "server" || key == "endpoint") KLServerInfoRedactor.registerHost(value)
                    if (key == "peer-public-key" || key == "public-key") KLServerInfoRedactor.registerServerValue(value)
                    WIREGUARD_ENDPOINT_PATTERN.findAll(content).forEach { match ->
                        val endpoint = match.groupValues[1]
                        KLServerInfoRedactor.registerHost(endpoint)
                    }
                    WIREGUARD_PEER_KEY_PATTERN.findAll(content).forEach { match ->
                        val peerKey = match.groupValues[1]
                        KLServerInfoRedactor.registerServerValue(peerKey)
                    }
                } else if (section == "tailscale") {
                    val config = KLLine.contentStringOf(content)
                    val key = config.substringBefore('=').trim().lowercase(Locale.ROOT)
                    if (key == "control-server") KLServerInfoRedactor.registerURLHost(KLLine.contentStringOf(content).substringAfter('=', "").trim())
                }
                continue
            }
            val source = resolveModuleVariables(content)
            // A line that does not parse as a policy is not an error here; it falls through to the
            // share-link check.
            val policy = runCatching { KLPolicy(source) }.getOrNull()
            if (policy != null) {
                policy.registerServerInfo()
                proxyHosts.add(policy.host)
                continue
            }
            // A line that is not a policy may still hold a share link.
            registerShareLinkComment(source, proxyHosts)
        }
        return proxyHosts
    }

    private fun renderedOrderedObjectLine(
        sectionName: String?,
        lineNum: Int,
        mode: KLConfigurationExportMode,
        objectsBySection: Map<String, Map<Int, Any>>
    ): String? {
        // Each cast assumes the map for that section holds only that type; a mismatched object
        // throws ClassCastException.
        val object1 = objectsBySection[sectionName]?.get(lineNum) ?: return null
        return when (sectionName) {
            "proxygroup" -> (object1 as KLPolicyGroup).toString()
            "proxyprovider" -> (object1 as KLProxyProvider).toString()
            "urlrewrite" -> (object1 as KLURLRewrite).toString()
            "headerrewrite" -> (object1 as KLHeaderRewrite).toConfigurationString(shouldRedact(mode))
            "script" -> (object1 as KLSJSScript).toConfigurationString(shouldRedact(mode))
            "ruleprovider" -> (object1 as KLRuleProvider).takeUnless { it.isInlineSection }?.toString()
            "host" -> (object1 as KLHost).toString()
            "rule" -> (object1 as KLRule).toString()
            "proxy" -> (object1 as KLPolicy).toConfigurationString(shouldRedact(mode))
            "maplocal" -> (object1 as KLMock).toString()
            "bodyrewrite" -> (object1 as KLBodyRewrite).toString()
            "ssidsuspend", "ssidsetting" -> (object1 as KLSSIDSuspend).toString()
            else -> null
        }
    }

    private fun renderedSourceLine(
        line: String,
        sectionName: String?,
        valueText: String,
        lineNum: Int,
        sectionLines: MutableMap<String, MutableSet<Int>>,
        moduleIndex: Int,
        mode: KLConfigurationExportMode,
        orderedObjects: Map<String, Map<Int, Any>>
    ): String? {
        var section = sectionName
        if (section == "module" && KLLine(line).string.trim().isNotEmpty()) {
            // A non-blank module line is replaced by the module at moduleIndex when one exists;
            // otherwise the source line is kept.
            val moduleLine = modules.getOrNull(moduleIndex)
            if (moduleLine != null) return moduleLine
        } else {
            // A host-section line tied to an SSID is kept verbatim and recorded under
            // "ssidsetting" only when a suspend owns that line number; otherwise it is dropped.
            if (section == "host" && lineNum in hostSSIDLineNums) {
                if (suspends.any { it.lineNum == lineNum }) {
                    sectionLines.getOrPut("ssidsetting") { mutableSetOf() }.add(lineNum)
                    return line
                }
                return null
            }
            // Host entries written inside the dns section are rendered as host lines.
            if (section == "dns") {
                if (hosts.any { it.lineNum == lineNum }) {
                    return renderedSourceLine(line, "host", valueText, lineNum, sectionLines, moduleIndex, mode, orderedObjects)
                }
                if (lineNum in parsedObjectLineNums["host"].orEmpty()) {
                    return renderedSourceLine(line, "host", valueText, lineNum, sectionLines, moduleIndex, mode, orderedObjects)
                }
            }
            // Without redaction this branch falls through and returns the source line unchanged,
            // even when a parsed object exists.
            if (lineNum in moduleVariableLineNums && isOrderedObjectSection(section)) {
                // Lines built from module variables keep their source text; the parsed object is only recorded.
                if (renderedOrderedObjectLine(section, lineNum, mode, orderedObjects) != null) {
                    sectionLines.getOrPut(section!!) { mutableSetOf() }.add(lineNum)
                }
                if (shouldRedact(mode)) {
                    return if (section == "proxy") redactedPolicyLineForRawLine(line) else redactedLineForSection(line, section)
                }
            } else {
                val rendered = renderedOrderedObjectLine(section, lineNum, mode, orderedObjects)
                if (rendered != null) {
                    // A non-null render implies a named section, because a null section falls to
                    // the else branch, so this non-null assertion cannot fail.
                    sectionLines.getOrPut(section!!) { mutableSetOf() }.add(lineNum)
                    return rendered
                }
                if (isOrderedObjectSection(section)) {
                    // An ordered-object line without a parsed object.
                    return unmatchedOrderedLine(section, lineNum, line, mode)
                }
                val keyLine = KLLine(line)
                val key = keyValueKey(keyLine)
                if (key != null) {
                    // Keys that belong to general are canonicalized under general even when they
                    // appear in dns.
                    if (section == "dns" && key in DNS_SECTION_GENERAL_KEYS) section = "general"
                    val canonical = canonicalizedSourceLines[lineNum] ?: canonicalSourceKey(section, key)
                    val v2 = sourcePreservingValue(section, canonical, valueText, mode)
                    if (v2 != null) {
                        // The canonical key replaces the written key only when they differ, so the
                        // source spelling and spacing of the key otherwise survive.
                        val lineKey = if (canonical != key) canonical else line.substringBefore("=").trim()
                        // When the rendered value differs from the source value, the comment is
                        // redacted with the secrets of the source value.
                        var comment = keyLine.comment
                        if (!comment.isNullOrEmpty() && shouldRedact(mode)
                            && v2 != sourcePreservingValue(section, canonical, valueText, KLConfigurationExportMode.Internal)) {
                            comment = KLLogManager.textRedactingValues(
                                comment,
                                KLConfigurationRedaction.secretsOfValue(
                                    KLConfigurationRedaction.rawValueOfLine(line)
                                )
                            )
                        }
                        return lineWithKey(lineKey, v2, comment)
                    }
                    if (shouldRedact(mode)) {
                        return redactedLineForSection(line, section)
                    }
                }
            }
        }
        return line
    }

    private fun renderedTailscaleSourceLine(rawLine: String, keysSeen: MutableSet<String>, mode: KLConfigurationExportMode): String? {
        val line = KLLine(rawLine)
        if (line.string.isEmpty()) return rawLine
        // A line without a key is kept only when a tailscale section was parsed; otherwise it is
        // dropped.
        val key = keyValueKey(line) ?: if (tailscaleSection != null) return rawLine else return null
        val value = tailscaleSection?.get(key) ?: return null
        // Only the first occurrence of a key is written; later duplicates are dropped.
        if (!keysSeen.add(key)) return null
        val outputValue = redactedTailscaleValue(value, key, mode)
        // When the value was rewritten, the comment is redacted with the secrets of both the
        // parsed value and the raw source value.
        val comment = if (outputValue == value) line.comment else KLLogManager.textRedactingValues(
            line.comment, KLConfigurationRedaction.secretsOfValue(value) +
                KLConfigurationRedaction.secretsOfValue(KLConfigurationRedaction.rawValueOfLine(rawLine))
        )
        return lineWithKey(key, outputValue, comment)
    }

    private fun resolveModuleVariables(text: String): String {
        if (!text.contains("{{{")) return text
        // A variable name cannot contain '}', so "{{{a}b}}}" does not match and is left as
        // written.
        val matches = "\\{\\{\\{([^}]*)\\}\\}\\}".toRegex().findAll(text).toList()
        if (matches.isEmpty()) return text
        val resolved = StringBuilder(text)
        var shift = 0
        matches.forEach { match ->
            val variable = match.groupValues[1]
            val value = moduleVariableValueForName(variable)
            // Each replacement shifts later offsets, so match ranges from the unmodified text are
            // moved by the running shift. For "a{{{x}}}b{{{y}}}" with x resolving to "LONG", the
            // first match (7 chars) becomes 4 chars, so shift is -3 before y is replaced.
            resolved.replace(match.range.first + shift, match.range.last + 1 + shift, value)
            shift += value.length - match.value.length
        }
        return resolved.toString()
    }
}
