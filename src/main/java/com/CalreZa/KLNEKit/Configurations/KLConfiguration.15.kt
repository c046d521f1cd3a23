package com.CalreZa.KLNEKit.Configurations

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

class KLConfiguration {
    companion object {
        private val KEY_VALUE_SECTIONS: Set<String>
        private val DNS_SECTION_GENERAL_KEYS: Set<String>
        private val APPENDABLE_OBJECT_SECTIONS: Set<String>
    }

    private var lines: List<String>
    private val canonicalizedSourceLines: MutableMap<Int, String>
    private val inlineRulesetSourceSnapshots: MutableMap<Int, Pair<*, *>>
    private var policies: List<KLPolicy>
    private var policyGroups: List<KLPolicyGroup>
    private var rules: List<KLRule>
    private var ruleProviders: List<KLRuleProvider>
    private var proxyProviders: List<KLProxyProvider>
    private var hosts: List<KLHost>
    private var URLRewrites: List<KLURLRewrite>
    private var headerRewrites: List<KLHeaderRewrite>
    private var mocks: List<KLMock>
    private var suspends: List<KLSSIDSuspend>
    private var wireGuardSections: Map<String, Map<String, String>>
    private var wireGuardSectionKinds: Map<String, String>
    private var bodyRewrites: List<KLBodyRewrite>
    private var scripts: List<KLSJSScript>
    private var modules: List<String>
    private var sourceLines: List<String>
    private var wireGuardSectionsAtLoad: Map<String, Map<String, String>>

    // Rebuilds the configuration text from the original source lines, keeping their layout,
    // and inserts what was added or changed since parsing.
    private fun sourcePreservingConfigurationString(mode: KLConfigurationExportMode): String {
        val wireGuardHeaderRegex = Regex("^\\[\\s*(?:wireguard|amneziawg)\\s+(.+)\\s*\\]$", RegexOption.IGNORE_CASE)
        val tailscaleHeaderRegex = Regex("^\\[\\s*tailscale\\s+[^\\]]+\\]$", RegexOption.IGNORE_CASE)
        val rulesetHeaderRegex = Regex("^\\[\\s*ruleset\\s+([^\\]]+?)\\s*\\]$", RegexOption.IGNORE_CASE)

        val seenKeysBySection = LinkedHashMap<String, MutableSet<String>>()
        val seenSections = LinkedHashSet<String>()
        val emittedLineNumsBySection = LinkedHashMap<String, MutableSet<Int>>()
        val seenTailscaleKeys = LinkedHashSet<String>()
        val output = ArrayList<String>()
        val keyValueInsertIndex = LinkedHashMap<String, Int>()
        val objectSectionInsertIndex: MutableMap<String, Int> = LinkedHashMap()
        val wireGuardInsertIndex = LinkedHashMap<String, Int>()
        val wireGuardSeenKeys = LinkedHashMap<String, MutableSet<String>>()
        val shouldRedact = shouldRedact(mode)
        val secretArgumentNames: Set<String> = if (shouldRedact) {
            moduleArgumentNamesASecretLineUses()
        } else {
            emptySet()
        }
        val tracker = KLConfigurationRedaction.SectionTracker("unknown")

        // Parsed objects of each section, looked up by their source line number.
        val objectsBySection: Map<String, Map<Int, Any>> = mapOf(
            "proxy" to policies.associateBy { it.lineNum },
            "proxygroup" to policyGroups.associateBy { it.lineNum },
            "ruleprovider" to ruleProviders.associateBy { it.lineNum },
            "proxyprovider" to proxyProviders.associateBy { it.lineNum },
            "rule" to rules.associateBy { it.lineNum },
            "host" to hosts.associateBy { it.lineNum },
            "urlrewrite" to URLRewrites.associateBy { it.lineNum },
            "headerrewrite" to headerRewrites.associateBy { it.lineNum },
            "maplocal" to mocks.associateBy { it.lineNum },
            "bodyrewrite" to bodyRewrites.associateBy { it.lineNum },
            "script" to scripts.associateBy { it.lineNum },
            "ssidsetting" to suspends.associateBy { it.lineNum },
            "ssidsuspend" to suspends.associateBy { it.lineNum },
        )

        // Falls back to lines when no source lines were kept.
        val inputLines = if (sourceLines.isEmpty()) lines else sourceLines
        val managedConfigChanged = managedConfigChangedSinceParse()
        val managedHeader: String? = if (managedConfigChanged) {
            managedConfigHeaderString().takeIf { it.isNotEmpty() }
        } else {
            null
        }
        // A changed managed header with no header line in the source is put at the very top.
        if (managedHeader != null && inputLines.none { isManagedConfigHeaderLine(it) }) {
            output.add(if (shouldRedact) redactedNonContentLine(managedHeader, tracker, secretArgumentNames) else managedHeader)
        }

        var currentSection: String? = null
        var inTailscaleSection = false
        // Increased before each line is used, so the first source line is 1, as in lineNum of the
        // parsed objects.
        var lineNum = 0
        var skippingInlineRuleset = false
        var moduleIndex = 0
        var currentWireGuardName: String? = null
        var currentKeyValueSection: String? = null
        for (sourceLine in inputLines) {
            lineNum++
            var rawLine = sourceLine
            // When the managed header changed, the source header line is swapped for the new one,
            // or dropped if the new one is empty.
            if (managedConfigChanged && isManagedConfigHeaderLine(rawLine)) {
                if (managedHeader == null) {
                    continue
                }
                rawLine = managedHeader
            }
            val line = KLLine(rawLine)
            val string = line.string
            val content = KLLine.contentStringOf(rawLine).trim()
            // A bracketed line that is not a known header stays a content line of the current
            // section.
            val isSectionHeader = string.startsWith("[") && string.endsWith("]") &&
                (KLConfigurationRedaction.isGenericSectionHeader(string) ||
                    wireGuardHeaderRegex.matches(content) ||
                    tailscaleHeaderRegex.matches(content) ||
                    rulesetHeaderRegex.matches(content))
            if (string.isNotEmpty() && isSectionHeader) {
                val section = when {
                    // WireGuard and AmneziaWG headers both count as section "wireguard". The name
                    // after the kind is taken below.
                    wireGuardHeaderRegex.matches(content) -> "wireguard"
                    tailscaleHeaderRegex.matches(content) -> "tailscale"
                    else -> string.removePrefix("[").removeSuffix("]").lowercase()
                        .replace(" ", "").replace("-", "")
                }
                currentSection = section
                tracker.enter(KLConfigurationRedaction.sectionOfHeader(rawLine) ?: "unknown", null)

                // Snapshots are keyed by the 1-based line number of the ruleset header. When no
                // inline provider remains at that line, the header and its lines are dropped until
                // the next header.
                val snapshot = inlineRulesetSourceSnapshots[lineNum]
                if (snapshot != null) {
                    val provider = ruleProviders.firstOrNull { it.isInlineSection && it.lineNum == lineNum }
                    if (provider == null) {
                        skippingInlineRuleset = true
                        currentKeyValueSection = null
                        continue
                    }
                    // An inline ruleset changed since loading is written out whole instead of its source lines.
                    if (provider.name != snapshot.first || provider.rules != snapshot.second) {
                        // Trimming the final newline before splitting avoids an extra empty line.
                        output.addAll(provider.inlineSectionString().trimEnd('\n').split("\n"))
                        skippingInlineRuleset = true
                        currentKeyValueSection = null
                        continue
                    }
                }

                // Tailscale keys missing from the source are added when the section ends, either
                // at the next header or at the end of input.
                if (inTailscaleSection && section != "tailscale") {
                    appendMissingTailscaleKeys(output, seenTailscaleKeys, mode)
                    inTailscaleSection = false
                }
                seenSections.add(section)
                if (section == "tailscale") {
                    inTailscaleSection = true
                }
                // Becomes null under any header without a WireGuard name, so keys of later
                // sections are not recorded for a WireGuard section.
                currentWireGuardName = wireGuardHeaderRegex.find(content)?.groupValues?.getOrNull(1)?.trim()
                output.add(rawLine)
                // Only the first header of a key-value section gets an insert point. A repeated
                // header sets currentKeyValueSection to null, so missing keys all go after the
                // first block.
                if (section in KEY_VALUE_SECTIONS && !keyValueInsertIndex.containsKey(section)) {
                    keyValueInsertIndex[section] = output.size
                    currentKeyValueSection = section
                } else {
                    currentKeyValueSection = null
                }
                if (section in APPENDABLE_OBJECT_SECTIONS) {
                    objectSectionInsertIndex[section] = output.size
                }
                if (section == "wireguard" && currentWireGuardName != null) {
                    wireGuardInsertIndex[currentWireGuardName] = output.size
                    wireGuardSeenKeys[currentWireGuardName] = LinkedHashSet()
                }
                skippingInlineRuleset = false
                continue
            }

            // While an inline ruleset is skipped, empty lines are still written so the spacing
            // between sections stays as in the source.
            if (!skippingInlineRuleset || string.isEmpty()) {
                if (shouldRedact && string.isEmpty()) {
                    output.add(redactedNonContentLine(rawLine, tracker, secretArgumentNames))
                } else {
                    val key = keyValueKey(line)
                    if (key != null && currentSection != null) {
                        val sectionKeys = seenKeysBySection.getOrPut(currentSection) { LinkedHashSet() }
                        sectionKeys.add(key)
                        // Both the raw and the canonical spelling are recorded, so either form
                        // counts as present and is not added again.
                        sectionKeys.add(canonicalSourceKey(currentSection, key))
                        // canonicalizedSourceLines is looked up by the same 1-based line number.
                        val canonicalLine = canonicalizedSourceLines[lineNum]
                        if (canonicalLine != null) {
                            sectionKeys.add(canonicalLine)
                        }
                        // Some keys of the DNS section also count as present in the General section.
                        if (currentSection == "dns" && key in DNS_SECTION_GENERAL_KEYS) {
                            val generalKeys = seenKeysBySection.getOrPut("general") { LinkedHashSet() }
                            generalKeys.add(key)
                            generalKeys.add(canonicalSourceKey("general", key))
                        }
                    }
                    if (currentSection == "tailscale") {
                        val rendered = renderedTailscaleSourceLine(rawLine, seenTailscaleKeys, mode)
                        if (rendered != null) {
                            output.add(rendered)
                        }
                    } else {
                        if (key != null && currentSection == "wireguard") {
                            val wireGuardKeys = wireGuardSeenKeys[currentWireGuardName]
                            if (wireGuardKeys != null) {
                                // A source key "mtu" is recorded as "wg-mtu" so the stored value
                                // under that name is not inserted a second time.
                                wireGuardKeys.add(if (key == "mtu") "wg-mtu" else key)
                            }
                        }
                        var rendered = renderedSourceLine(
                            rawLine, currentSection, currentWireGuardName, lineNum,
                            emittedLineNumsBySection, moduleIndex, mode, objectsBySection
                        )
                        // In sections whose lines are not parsed, redaction replaces the whole
                        // rendered line.
                        if (rendered != null && shouldRedact &&
                            KLConfigurationRedaction.sectionIsUnparsed(tracker.sectionFor(null))
                        ) {
                            rendered = KLConfigurationRedaction.redactedUnparsedLine(rawLine)
                        }
                        // moduleIndex moves once per non-empty module line and never goes past the
                        // number of modules.
                        if (currentSection == "module" && line.string.trim().isNotEmpty() && moduleIndex < modules.size) {
                            moduleIndex++
                        }
                        if (rendered != null) {
                            output.add(rendered)
                            // The insert point moves only after non-empty lines, so keys added
                            // later land above any trailing blank lines of the section.
                            if (currentKeyValueSection != null && string.isNotEmpty()) {
                                keyValueInsertIndex[currentKeyValueSection] = output.size
                            }
                            if (string.isNotEmpty() && objectSectionInsertIndex.containsKey(currentSection)) {
                                objectSectionInsertIndex[currentSection!!] = output.size
                            }
                            if (string.isNotEmpty() && currentSection == "wireguard" &&
                                wireGuardInsertIndex.containsKey(currentWireGuardName)
                            ) {
                                wireGuardInsertIndex[currentWireGuardName!!] = output.size
                            }
                        }
                    }
                }
            }
        }
        if (inTailscaleSection) {
            appendMissingTailscaleKeys(output, seenTailscaleKeys, mode)
        }

        // Lines to insert after a given output index, applied once all indices are known.
        val insertions = ArrayList<Pair<Int, List<String>>>()
        for ((section, index) in keyValueInsertIndex) {
            val sectionKeys: Set<String> = seenKeysBySection[section] ?: emptySet()
            insertions.add(index to missingSourcePreservingLines(section, null, sectionKeys, mode))
        }
        for ((name, index) in wireGuardInsertIndex) {
            val values = wireGuardSections[name] ?: continue
            val seenKeys: Set<String> = wireGuardSeenKeys[name] ?: emptySet()
            val valuesAtLoad = wireGuardSectionsAtLoad[name]
            // A key goes in only if the section's source lines lack it and its value differs from
            // the load snapshot. Sorting keeps the inserted order stable between exports.
            val changedKeys = values.keys.sorted().filter { key ->
                key !in seenKeys && valuesAtLoad?.get(key) != values[key]
            }
            val missingLines = changedKeys.mapNotNull { key ->
                sourcePreservingWireGuardValue(key, name, shouldRedact)?.let { lineWithKey(key, it, null) }
            }
            insertions.add(index to missingLines)
        }

        // WireGuard sections that are not in the source are appended as new sections.
        for (name in wireGuardSections.keys.sorted()) {
            val values = wireGuardSections.getValue(name)
            // An appended section needs a name absent from the source, at least one value, and
            // values that differ from the load snapshot.
            if (!wireGuardInsertIndex.containsKey(name) && values.isNotEmpty() && wireGuardSectionsAtLoad[name] != values) {
                output.add("")
                // Only kind "amneziawg" gets an AmneziaWG header; any other kind, or none, is
                // written as WireGuard.
                output.add("[" + (if (wireGuardSectionKinds[name] == "amneziawg") "AmneziaWG" else "WireGuard") + " " + name + "]")
                for (key in values.keys.sorted()) {
                    val value = sourcePreservingWireGuardValue(key, name, shouldRedact)
                    if (value != null) {
                        output.add(lineWithKey(key, value, null))
                    }
                }
            }
        }
        // The insert positions go in as well, and new entries may be added to insertions, which
        // are applied below.
        appendMissingSourcePreservingSections(
            output, seenSections, seenKeysBySection, emittedLineNumsBySection,
            moduleIndex, mode, objectSectionInsertIndex, insertions
        )
        // Insert from the highest index down so earlier indices stay valid.
        for (insertion in insertions.sortedByDescending { it.first }) {
            output.addAll(insertion.first, insertion.second)
        }
        // Lines are joined without a trailing newline.
        return output.joinToString("\n")
    }
}
