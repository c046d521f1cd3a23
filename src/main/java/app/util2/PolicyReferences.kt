/*
 * Finds where a policy, group or script name is referenced across the text sections of a
 * StructuredConfigurationDraft, and rewrites those references when the name changes. The find
 * methods scan rules, groups, policies, providers, DNS servers and host rules. Each returns
 * ConfigReference values that carry a kind plus either an owning name or the trimmed line.
 * applyRenames uses each reference to choose which section and which lines to edit, so references
 * must come from the same draft that is being renamed. Nothing is kept between calls: each rename
 * builds its result through successive draft.copy calls.
 */
package app.util2

import app.converter.StructuredConfigurationDraft
import app.editor.ConfigReference
import app.editor.ReferenceKind
import app.editor.SurgeConfigUtils
import app.proxy.editor.FormComponents
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.kLPolicyNameMatchKey
import com.CalreZa.KLNEKit.Configurations.kLPolicyQuotedName
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import java.util.regex.Pattern

object PolicyReferences {
    /**
     * A blank name on either side never matches, not even another blank name. Otherwise two names
     * are equal when their kLPolicyNameMatchKey values are equal.
     */
    fun namesMatch(a: String, b: String): Boolean {
        if (a.isBlank() || b.isBlank()) {
            return false
        }
        return kLPolicyNameMatchKey(a) == kLPolicyNameMatchKey(b)
    }

    /**
     * Checks member policy names, then included group names, then the default, cellular and
     * underlying proxy fields, then the SSID policy values. It returns true at the first hit.
     */
    fun groupMatchesName(g: KLPolicyGroup, name: String): Boolean {
        if (g.policyNames.any { namesMatch(it, name) }) {
            return true
        }
        if (g.includeOtherGroupNames.any { namesMatch(it, name) }) {
            return true
        }
        if (namesMatch(g.defaultPolicyName, name) || namesMatch(g.cellularPolicyName, name) || namesMatch(g.underlyingProxy, name)) {
            return true
        }
        return g.SSIDPolicy.values.any { namesMatch(it, name) }
    }

    /**
     * A line that throws while being parsed is dropped. Such a line can never show up as a group
     * reference and is never renamed through a Group reference.
     */
    fun parseGroups(draft: StructuredConfigurationDraft): ArrayList<KLPolicyGroup> {
        val out = ArrayList<KLPolicyGroup>()
        for (line in FormComponents.toNonEmptyLines(draft.policyGroups)) {
            // Lines that fail to parse are skipped.
            runCatching {
                KLPolicyGroup(
                    line
                )
            }.getOrNull()?.let { out.add(it) }
        }
        return out
    }

    // Collects the underlying-proxy / download-policy values of a provider line.
    fun parseProxyValues(line: String): ArrayList<String> {
        // Splits the text after the first "=" at top-level commas. A part with no "=" has an empty
        // key and is skipped. For "P = http, underlying-proxy=\"A B\"" the result is ["A B"]: the
        // key is compared trimmed and lowercased, and one pair of double or single quotes is
        // stripped from the value.
        val values = ArrayList<String>()
        for (part in SurgeConfigUtils.splitTopLevelCommas(line.substringAfter("=", ""))) {
            val v = part.substringBefore("=", "").trim().lowercase()
            if (v.equals("underlying-proxy") || v.equals("download-policy")) {
                values.add(part.substringAfter("=", "").trim().removeSurrounding("\"").removeSurrounding("'", "'"))
            }
        }
        return values
    }

    /**
     * DNS hits record only the matching trimmed server entry. Host hits record the whole trimmed
     * host line, because applyRenames finds Host lines by exact trimmed text.
     */
    fun findDnsHostRefs(name: String, draft: StructuredConfigurationDraft): ArrayList<ConfigReference> {
        val out = ArrayList<ConfigReference>()
        for (source in listOf(draft.directDNSServers, draft.proxyDNSServers, draft.fallbackDNSServers)) {
            for (part in SurgeConfigUtils.splitTopLevelCommas(source)) {
                // Drops the "policy:" prefix length without checking it first. The startsWith test
                // on the same trimmed part makes the result count only for real "policy:" entries,
                // so " policy: Proxy A" yields "Proxy A".
                val use = part.trim().drop("policy:".length).trim()
                if (part.trim().startsWith("policy:", ignoreCase = true) && namesMatch(use, name)) {
                    out.add(
                        ConfigReference(
                            ReferenceKind.Dns,
                            part.trim()
                        )
                    )
                }
            }
        }
        // Only the value side of each host line is searched, so a name used as the host key on the
        // left of "=" is not counted.
        val hosts = FormComponents.toNonEmptyLines(draft.hostRules)
        for (line in hosts) {
            for (part in SurgeConfigUtils.splitTopLevelCommas(line.substringAfter("=", ""))) {
                val use = part.trim().drop("policy:".length).trim()
                if (part.trim().startsWith("policy:", ignoreCase = true) && namesMatch(use, name)) {
                    out.add(
                        ConfigReference(
                            ReferenceKind.Host,
                            line.trim()
                        )
                    )
                }
            }
        }
        return out
    }

    /**
     * The name is wrapped by Pattern.quote, so regex characters in it are literal. Matching
     * ignores case.
     */
    fun findRuleSetRules(name: String, draft: StructuredConfigurationDraft): List<ConfigReference> {
        if (name.isBlank()) {
            return emptyList()
        }
        val escaped = Pattern.quote(name)
        // RULE-SET must follow the line start, a comma or a parenthesis, and the optionally quoted
        // name must be followed by a comma or ")". "RULE-SET,\"My Set\",DIRECT" matches the name
        // My Set. A line ending right after the name does not match.
        val regex = "(?i)(?:^|[,()])\\s*RULE-SET\\s*,\\s*\\\"?$escaped\\\"?(?=\\s*[,)])"
        val pattern = Pattern.compile(regex)
        val matched = ArrayList<String>()
        for (line in FormComponents.toNonEmptyLines(draft.rules)) {
            if (pattern.matcher(line).find()) {
                matched.add(line)
            }
        }
        return matched.map { ConfigReference(ReferenceKind.Rule, it.trim()) }
    }

    // Replaces a quoted occurrence of the name, or else a bare occurrence bounded by non-word characters.
    fun replaceQuotedName(text: String, from: String, to: String): String {
        val quotedFrom = "\"$from\""
        if (text.contains(quotedFrom)) {
            return text.replace(quotedFrom, to)
        }
        // A name containing a space or comma is only ever replaced in quoted form, because a bare
        // match could span list separators.
        if (from.contains(' ') || from.contains(',')) {
            return text
        }
        val escapedFrom = Pattern.quote(from)
        // Only ASCII letters, digits and underscore count as word characters here. With from "HK",
        // the text "a,HK,HKG" becomes "a,X,HKG", but the "HK" in "HK-1" would also be replaced.
        val bareRegex = Regex("(?<![A-Za-z0-9_])" + escapedFrom + "(?![A-Za-z0-9_])")
        // The lambda form inserts to literally, so "$" or "\" in the new name are not read as
        // group references.
        return bareRegex.replace(text) { to }
    }

    fun findScriptRefs(name: String, draft: StructuredConfigurationDraft): List<ConfigReference> {
        if (name.isBlank()) {
            return emptyList()
        }
        val out = ArrayList<ConfigReference>()
        val escaped = Pattern.quote(name)
        // Same shape as the RULE-SET pattern in findRuleSetRules, but for a SCRIPT rule whose
        // argument is the name.
        val regex = "(?i)(?:^|[,()])\\s*SCRIPT\\s*,\\s*\\\"?$escaped\\\"?(?=\\s*[,)])"
        val pattern = Pattern.compile(regex)
        val ruleHits = FormComponents.toNonEmptyLines(draft.rules).filter { pattern.matcher(it).find() }
        for (line in ruleHits) {
            out.add(
                ConfigReference(
                    ReferenceKind.Rule,
                    line.trim()
                )
            )
        }
        // A host line counts when a comma-separated value after "=" equals "script:" plus the
        // name, ignoring case. Spaces around the colon or quotes around the name prevent a match.
        val hostHits = FormComponents.toNonEmptyLines(draft.hostRules).filter { line ->
            line.substringAfter("=", "").trim().split(",").any { it.trim().equals("script:$name", ignoreCase = true) }
        }
        for (line in hostHits) {
            out.add(
                ConfigReference(
                    ReferenceKind.Host,
                    line.trim()
                )
            )
        }
        return out.toList()
    }

    /**
     * Collects references in this order: rules whose parsed direction matches, then groups,
     * policies, global underlying proxy, proxy providers, rule providers, and finally DNS and host
     * entries. Rules or policies that fail to parse are skipped silently.
     */
    fun findAllRefs(name: String, draft: StructuredConfigurationDraft): List<ConfigReference> {
        if (name.isBlank()) {
            return emptyList()
        }
        val out = ArrayList<ConfigReference>()
        for (line in FormComponents.toNonEmptyLines(draft.rules)) {
            val rule = runCatching {
                KLRule(
                    line
                )
            }.getOrNull()
            if (rule != null && namesMatch(rule.direction, name)) {
                out.add(
                    ConfigReference(
                        ReferenceKind.Rule,
                        line.trim()
                    )
                )
            }
        }
        for (g in parseGroups(draft)) {
            // Skips the group that carries the searched name itself, so a group is not reported as
            // referencing itself.
            if (namesMatch(g.name, name)) {
                continue
            }
            if (groupMatchesName(g, name)) {
                out.add(
                    ConfigReference(
                        ReferenceKind.Group,
                        g.name
                    )
                )
            }
        }
        for (line in FormComponents.toNonEmptyLines(draft.policies)) {
            val policy = runCatching {
                KLPolicy(
                    line
                )
            }.getOrNull()
            if (policy != null && namesMatch(policy.tranOptions.underlyingProxy, name)) {
                out.add(
                    ConfigReference(
                        ReferenceKind.Policy,
                        policy.name
                    )
                )
            }
        }
        if (namesMatch(draft.globalUnderlyingProxy, name)) {
            out.add(
                ConfigReference(
                    ReferenceKind.GlobalUnderlying,
                    "global-underlying-proxy"
                )
            )
        }
        for (line in FormComponents.toNonEmptyLines(draft.proxyProviderRules)) {
            val values = parseProxyValues(line)
            if (values.isEmpty()) {
                continue
            }
            if (values.any { namesMatch(it, name) }) {
                out.add(
                    ConfigReference(
                        ReferenceKind.ProxyProvider,
                        SurgeConfigUtils.extractValue(line).orEmpty()
                    )
                )
            }
        }
        for (line in FormComponents.toNonEmptyLines(draft.ruleProviderRules)) {
            val values = parseProxyValues(line)
            if (values.isEmpty()) {
                continue
            }
            if (values.any { namesMatch(it, name) }) {
                out.add(
                    ConfigReference(
                        ReferenceKind.RuleProvider,
                        SurgeConfigUtils.extractValue(line).orEmpty()
                    )
                )
            }
        }
        out.addAll(findDnsHostRefs(name, draft))
        return out.toList()
    }

    /**
     * Unlike groupMatchesName, only provider names and member policy names are checked. Default,
     * cellular, SSID, underlying and included-group fields are ignored.
     */
    fun groupsExcludingName(name: String, draft: StructuredConfigurationDraft): List<ConfigReference> {
        if (name.isBlank()) {
            return emptyList()
        }
        val exclude = parseGroups(draft)
            .filter { !namesMatch(it.name, name) }
            .filter { g ->
                g.policyProviderNames.any { namesMatch(it, name) } || g.policyNames.any { namesMatch(it, name) }
            }
        return exclude.map { ConfigReference(ReferenceKind.Group, it.name) }
    }

    /**
     * Sums element hash codes, with null counted as 0. Addition is order-independent, so equal
     * sets give equal results whatever the iteration order. Int overflow simply wraps around.
     */
    fun setHashCode(value: Set<*>): Int {
        var sum = 0
        val it = value.iterator()
        while (it.hasNext()) {
            val element = it.next()
            sum += element?.hashCode() ?: 0
        }
        return sum
    }

    // Applies mapLine to each line whose name matches targetName, keeping the other lines.
    fun mapLines(value: String, targetName: String, mapLine: (String) -> String): String {
        // lines() also splits on "\r\n" and "\r", and the result is joined with "\n". Line endings
        // are therefore normalized, while blank lines are kept.
        val lines = value.lines()
        val joined = lines.joinToString("\n", transform = { line ->
            if (namesMatch(line.substringBefore("="), targetName)) {
                mapLine(line)
            } else {
                line
            }
        })
        return joined
    }

    /**
     * Refs are applied in order, each step working on the draft produced by the one before. A
     * duplicate Rule or Host ref does nothing the second time, because the edited line no longer
     * equals the recorded text.
     */
    fun applyRenames(draft: StructuredConfigurationDraft, refs: List<ConfigReference>, old: String, new: String): StructuredConfigurationDraft {
        var next = draft
        val quotedNew = kLPolicyQuotedName(new)
        for (ref in refs) {
            val kind = ref.kind
            val name = ref.name
            when (kind) {
                ReferenceKind.Group -> {
                    next = next.copy(policyGroups = mapLines(next.policyGroups, name, { value ->
                        replaceQuotedName(value, old, quotedNew)
                    }))
                }
                ReferenceKind.Rule -> {
                    // Rule refs store the trimmed rule line rather than a name, so only lines
                    // whose trimmed text is identical are edited.
                    val target = name.trim()
                    next = next.copy(rules = next.rules.lines().joinToString("\n", transform = { line ->
                        if (line.trim() == target) replaceQuotedName(line, old, quotedNew) else line
                    }))
                }
                ReferenceKind.Policy -> {
                    next = next.copy(policies = mapLines(next.policies, name, { v ->
                        replaceQuotedName(v, old, quotedNew)
                    }))
                }
                ReferenceKind.ProxyProvider -> {
                    next = next.copy(proxyProviderRules = mapLines(next.proxyProviderRules, name, { v ->
                        replaceQuotedName(v, old, quotedNew)
                    }))
                }
                ReferenceKind.RuleProvider -> {
                    next = next.copy(ruleProviderRules = mapLines(next.ruleProviderRules, name, { v ->
                        replaceQuotedName(v, old, quotedNew)
                    }))
                }
                ReferenceKind.GlobalUnderlying -> {
                    // This replaces the whole field with the unquoted new name instead of editing
                    // text inside it.
                    next = next.copy(
                        globalUnderlyingProxy = new
                    )
                }
                // The ref name is ignored here. All three DNS server fields are rewritten in full,
                // so every replaceable occurrence of the old name in them changes, even in entries
                // that are not "policy:" entries.
                ReferenceKind.Dns -> {
                    next = next.copy(
                        directDNSServers = replaceQuotedName(next.directDNSServers, old, quotedNew),
                        proxyDNSServers = replaceQuotedName(next.proxyDNSServers, old, quotedNew),
                        fallbackDNSServers = replaceQuotedName(next.fallbackDNSServers, old, quotedNew)
                    )
                }
                ReferenceKind.Host -> {
                    val target = name.trim()
                    next = next.copy(hostRules = next.hostRules.lines().joinToString("\n", transform = { line ->
                        if (line.trim() == target) replaceQuotedName(line, old, quotedNew) else line
                    }))
                }
            }
        }
        return next
    }

    /**
     * Returns the same reference kinds as findAllRefs, but lists groups before rules.
     */
    fun findNamedRefs(name: String, draft: StructuredConfigurationDraft): List<ConfigReference> {
        if (name.isBlank()) {
            return emptyList()
        }
        val out = ArrayList<ConfigReference>()
        for (g in parseGroups(draft)) {
            if (namesMatch(g.name, name)) {
                continue
            }
            if (groupMatchesName(g, name)) {
                out.add(
                    ConfigReference(
                        ReferenceKind.Group,
                        g.name
                    )
                )
            }
        }
        for (line in FormComponents.toNonEmptyLines(draft.rules)) {
            val rule = runCatching {
                KLRule(
                    line
                )
            }.getOrNull()
            if (rule != null && namesMatch(rule.direction, name)) {
                out.add(
                    ConfigReference(
                        ReferenceKind.Rule,
                        line.trim()
                    )
                )
            }
        }
        for (line in FormComponents.toNonEmptyLines(draft.policies)) {
            val policy = runCatching {
                KLPolicy(
                    line
                )
            }.getOrNull()
            if (policy != null && namesMatch(policy.tranOptions.underlyingProxy, name)) {
                out.add(
                    ConfigReference(
                        ReferenceKind.Policy,
                        policy.name
                    )
                )
            }
        }
        if (namesMatch(draft.globalUnderlyingProxy, name)) {
            out.add(
                ConfigReference(
                    ReferenceKind.GlobalUnderlying,
                    "global-underlying-proxy"
                )
            )
        }
        for (line in FormComponents.toNonEmptyLines(draft.proxyProviderRules)) {
            val values = parseProxyValues(line)
            if (values.isEmpty()) {
                continue
            }
            if (values.any { namesMatch(it, name) }) {
                out.add(
                    ConfigReference(
                        ReferenceKind.ProxyProvider,
                        SurgeConfigUtils.extractValue(line).orEmpty()
                    )
                )
            }
        }
        for (line in FormComponents.toNonEmptyLines(draft.ruleProviderRules)) {
            val values = parseProxyValues(line)
            if (values.isEmpty()) {
                continue
            }
            if (values.any { namesMatch(it, name) }) {
                out.add(
                    ConfigReference(
                        ReferenceKind.RuleProvider,
                        SurgeConfigUtils.extractValue(line).orEmpty()
                    )
                )
            }
        }
        out.addAll(findDnsHostRefs(name, draft))
        return out.toList()
    }

    fun renameNamedRefs(draft: StructuredConfigurationDraft, oldName: String, newName: String): StructuredConfigurationDraft {
        if (oldName.isBlank()) {
            return draft
        }
        if (newName.isBlank()) {
            return draft
        }
        // Names with equal match keys are treated as the same name, so a rename that only changes
        // what the match key ignores leaves the draft untouched.
        if (namesMatch(oldName, newName)) {
            return draft
        }
        val refs = findNamedRefs(oldName, draft)
        return applyRenames(draft, refs, oldName, newName)
    }

    fun renameScriptRefs(draft: StructuredConfigurationDraft, oldName: String, newName: String): StructuredConfigurationDraft {
        if (oldName.isBlank()) {
            return draft
        }
        if (newName.isBlank()) {
            return draft
        }
        if (namesMatch(oldName, newName)) {
            return draft
        }
        // Only Rule and Host references result. replaceQuotedName changes every replaceable
        // occurrence of the old name on those lines, not only the script argument.
        val refs = findScriptRefs(oldName, draft)
        return applyRenames(draft, refs, oldName, newName)
    }
}
