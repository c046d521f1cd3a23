package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLMock
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSuspend
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite

class KLConfiguration {
    //region Properties
    private val canonicalizedSourceLines: MutableMap<Int, String> = mutableMapOf()
    private lateinit var policies: MutableList<KLPolicy>
    private lateinit var policyGroups: MutableList<KLPolicyGroup>
    private lateinit var rules: MutableList<KLRule>
    private lateinit var ruleProviders: MutableList<KLRuleProvider>
    private lateinit var proxyProviders: MutableList<KLProxyProvider>
    private lateinit var hosts: MutableList<KLHost>
    private lateinit var URLRewrites: MutableList<KLURLRewrite>
    private lateinit var headerRewrites: MutableList<KLHeaderRewrite>
    private lateinit var mocks: MutableList<KLMock>
    private lateinit var suspends: MutableList<KLSSIDSuspend>
    private lateinit var bodyRewrites: MutableList<KLBodyRewrite>
    private lateinit var scripts: MutableList<KLSJSScript>
    private lateinit var modules: MutableList<String>
    private var tailscaleSection: Map<String, String>? = null
    private var fallbackDNSServers: List<String> = emptyList()
    private var fallbackDNSSeededBySystemFlag: Boolean = false
    private var fallbackDNSSeedLineNum: Int? = null
    private var exportLineCount: Int = 0
    //endregion

    //region Private Functions
    /** Appends the entries that the source-preserving export has not written yet, either into the
     * range of an already exported section or as new sections at the end. */
    private fun appendMissingSourcePreservingSections(
        lines: MutableList<String>,
        redactedKeys: Set<String>,
        originalGeneralKeys: Map<String, Set<String>>,
        sourceLinesBySourceAnchor: Map<String, Set<Int>>,
        sourceAnchorLineCount: Int,
        exportMode: KLConfigurationExportMode,
        exportedRegularSourceRanges: Map<String, Int>,
        exportedSourceLineRanges: MutableList<Pair<Int, List<String>>>,
    ) {
        // Writes nothing for an empty list, so no bare header appears. Otherwise, if any anchor
        // already has an exported source range, the lines are queued against that range's start
        // rather than opened as a new section.
        fun appendSection(sectionName: String, sectionLines: List<String>, vararg sourceAnchors: String = arrayOf(sectionName.lowercase())) {
            if (sectionLines.isEmpty()) return
            // Anchors are tried in the given order, and the first one with a recorded range wins.
            val keySourceRangeStart = sourceAnchors.firstNotNullOfOrNull { exportedRegularSourceRanges[it] }
            if (keySourceRangeStart != null) {
                exportedSourceLineRanges.add(Pair(keySourceRangeStart, sectionLines))
            } else {
                // A blank line separates the new section from whatever precedes it.
                lines.add("")
                lines.add("[$sectionName]")
                lines.addAll(sectionLines)
            }
        }

        // Policies.
        appendSection("Proxy", policies.filter { it.lineNum <= exportLineCount }.filter {
            // A line number already listed under this anchor has been written by the
            // source-preserving pass, so it is left out here to avoid a duplicate.
            val sourceLineIndices = sourceLinesBySourceAnchor["proxy"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            // Proxies, header rewrites and scripts may carry redacted values depending on
            // exportMode; the other kinds export as plain strings.
            return@map it.toConfigurationString(shouldRedact(exportMode))
        })
        // Policy groups.
        appendSection("ProxyGroup", this.policyGroups.filter { it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["proxygroup"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            return@map it.toString()
        })
        // Rule providers; inline provider bodies are written separately below.
        appendSection("Rule Provider", ruleProviders.filter { !it.isInlineSection() && it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["ruleprovider"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            return@map it.toString()
        }, "ruleprovider")
        // Inline rule providers that have no source line.
        ruleProviders.filter { it.isInlineSection() && it.lineNum <= 0 }
            .forEach {
                lines.add("")
                // Trailing newlines are trimmed before splitting so the block ends without an
                // empty line.
                lines.addAll(it.inlineSectionString().trimEnd('\n').split("\n"))
            }
        // Proxy providers, except those synthesized from a group.
        appendSection("Proxy Provider", proxyProviders.filter { !it.synthesizedFromGroup && it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["proxyprovider"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            it.toString()
        }, "proxyprovider")
        // Rules, except synthetic ones.
        appendSection("Rule", rules.filter { !it.synthetic && it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["rule"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            it.toString()
        })
        // Hosts.
        appendSection("Host", this.hosts.filter { it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["host"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            return@map it.toString()
        })
        // URL rewrites.
        appendSection("URLRewrite", this.URLRewrites.filter { it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["urlrewrite"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            return@map it.toString()
        })
        // Header rewrites.
        appendSection("HeaderRewrite", this.headerRewrites.filter { it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["headerrewrite"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            return@map it.toConfigurationString(shouldRedact(exportMode))
        })
        // MapLocals.
        appendSection("MapLocal", this.mocks.filter { it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["maplocal"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            return@map it.toString()
        })
        // Body rewrites.
        appendSection("BodyRewrite", this.bodyRewrites.filter { it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["bodyrewrite"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            return@map it.toString()
        })
        // Scripts.
        appendSection("Script", this.scripts.filter { it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["script"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            return@map it.toConfigurationString(shouldRedact(exportMode))
        })
        // Modules.
        appendSection("Module", this.modules.take(sourceAnchorLineCount))
        // SSID settings; a line anchored under either the setting or the suspend key counts as written.
        appendSection("SSIDSetting", this.suspends.filter { it.lineNum <= exportLineCount }.filter {
            val settingLineIndices = sourceLinesBySourceAnchor["ssidsetting"] ?: emptySet()
            val suspendLineIndices = sourceLinesBySourceAnchor["ssidsuspend"] ?: emptySet()
            // The entry counts as already written if its line is anchored under either key.
            !settingLineIndices.contains(it.lineNum) && !suspendLineIndices.contains(it.lineNum)
        }.map {
            return@map it.toString()
        }, "ssidsetting", "ssidsuspend")
        // A redacted section is not re-emitted here.
        if (!redactedKeys.contains("tailscale")) {
            // Keep the key order and skip values that only restate the includes.
            val tailscaleSection = this.tailscaleSection ?: emptyMap()
            // Lines follow the map's key iteration order.
            appendSection("Tailscale", tailscaleSection.keys.toList().filter { key ->
                !tailscaleValueIsTheIncludes(key, tailscaleSection.getValue(key))
            }.map { key ->
                lineWithKey(key, redactedTailscaleValue(tailscaleSection.getValue(key), key, exportMode), null)
            })
        }
        if (!redactedKeys.contains("general")) {
            // A missing general entry is treated as an empty key set.
            val generalKeys = originalGeneralKeys["general"]
            appendSection("General", missingSourcePreservingLines("general", null, generalKeys ?: emptySet(), exportMode))
        }
        if (!redactedKeys.contains("replica")) {
            appendSection("Replica", missingSourcePreservingLines("replica", null, emptySet(), exportMode))
        }
        if (!redactedKeys.contains("mitm")) {
            appendSection("MITM", missingSourcePreservingLines("mitm", null, emptySet(), exportMode))
        }
    }

    /** When the flag is true, adds the `system` fallback DNS server unless one is already listed.
     *  If the list was empty, records that the flag seeded it and at which source line. */
    private fun applyDNSFallbackSystem(value: String, sourceLineIndex: Int) {
        // Surrounding whitespace is ignored, and only "true" in any case enables this; any other
        // text leaves the list unchanged.
        if (value.trim().toBoolean()) {
            val backends = fallbackDNSServers
            // The comparison drops everything after '#' and ignores case, so "System#x" already
            // counts. Returning here also leaves the seed markers untouched.
            if (backends.any { it.substringBefore('#').trim().equals("system", ignoreCase = true) }) return
            // The seed is recorded only when "system" becomes the sole entry; if other servers
            // exist, it is appended without marking the flag as the source.
            if (fallbackDNSServers.isEmpty()) {
                fallbackDNSSeededBySystemFlag = true
                fallbackDNSSeedLineNum = sourceLineIndex
                // Records that this source line now stands for the fallback-dns-server key.
                canonicalizedSourceLines[sourceLineIndex] = "fallback-dns-server"
            }
            // A new list is assigned with "system" last, e.g. ["a"] becomes ["a", "system"].
            fallbackDNSServers = fallbackDNSServers + "system"
        }
    }
    //endregion
}
