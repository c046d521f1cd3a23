package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroupType
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.io.File
import java.util.Locale

class KLConfiguration {
    private var configStrict: Boolean = false
    private var configUrl: String? = null
    private var testTimeout: Long = 0L
    private var configInterval: Int = 0
    private var parsedConfigInterval: Int = 0
    private var dohServices: List<String> = emptyList()
    private var dotServices: List<String> = emptyList()
    private val aliasSeededDNSKeys: MutableSet<String> = mutableSetOf()
    private var proxyTestURL: String = ""
    private var policyGroups: List<KLPolicyGroup> = emptyList()
    private var proxyProviders: List<KLProxyProvider> = emptyList()
    private var doqServers: List<String> = emptyList()
    private var doh3Services: List<String> = emptyList()
    private var parsedConfigUrl: String? = null
    private var parsedConfigStrict: Boolean = false

    /**
     * includes 展开的临时单元：行文本 + 仅主配置行带 sourceLineNum。
     */
    class ExpandedLine(val text: String, val sourceLineNum: Int?)

    /**
     * 逐行展开 include：depth 达到 8 后不再解析；无法解析或内容为空的 include 行记入 unresolved，
     * 已访问过的文件（按 canonicalPath）跳过。
     */
    private fun linesByExpandingIncludes(
        lines: List<String>,
        baseDir: String?,
        depth: Int,
        visited: MutableSet<String>,
        unresolved: MutableList<String>
    ): List<ExpandedLine> {
        val result = ArrayList<ExpandedLine>(lines.size)
        // 首个 [section] 之前的行
        var beforeFirstSection = true
        var lineNum = 0
        for (line in lines) {
            lineNum++
            val trimmed = line.trim()
            // The include check sees the section state from before this line, because the flag is
            // only updated on the next line.
            val includePath = includePathOfLine(line, beforeFirstSection)
            if (trimmed.startsWith("[")) beforeFirstSection = false
            // The include line itself stays in the output. Only top-level lines keep a line
            // number; included lines get null.
            result.add(ExpandedLine(line, if (depth == 0) lineNum else null))
            if (includePath != null) {
                // At depth 8 no file is looked up, so a deeper include always lands in unresolved.
                val files: List<File> = if (depth < 8) filesForIncludePath(includePath, baseDir) else emptyList()
                if (files.isEmpty()) {
                    unresolved.add(trimmed)
                } else {
                    for (file in files) {
                        val canonicalPath = file.canonicalPath
                        // A file already expanded anywhere in this walk is skipped silently, not
                        // reported. This also stops include cycles.
                        if (visited.add(canonicalPath)) {
                            // A read failure counts the same as an empty file. The include line is
                            // recorded once per such file, so the same text can appear in
                            // unresolved more than once.
                            val content = runCatching { file.readText() }.getOrNull()
                            if (!content.isNullOrEmpty()) {
                                val nested = linesByExpandingIncludes(
                                    content.replace("\r\n", "\n").split("\n"),
                                    file.parent,
                                    depth + 1,
                                    visited,
                                    unresolved
                                )
                                for (expanded in nested) {
                                    result.add(ExpandedLine(expanded.text, null))
                                }
                            } else {
                                unresolved.add(trimmed)
                            }
                        }
                    }
                }
            }
        }
        return result
    }

    private fun logConfigurationError(message: String) {
        val manager = KLLogManager
        val level = KLLogLevel.Warning
        // Logs only when Warning is within the file log level and logging sections are not None.
        if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
            manager.logFromCaller({ message }, level)
        }
    }

    /** 托管配置的 URL（空白视为无）、更新间隔（<=0 视为 86400）或 strict 自上次解析后是否变化。 */
    private fun managedConfigChangedSinceParse(): Boolean {
        // A blank URL counts as no URL, so null and "  " compare equal.
        val url = configUrl?.takeUnless { it.isBlank() } ?: ""
        val parsedUrl = parsedConfigUrl?.takeUnless { it.isBlank() } ?: ""
        if (url != parsedUrl) return true
        // With no URL on either side, interval and strict changes are ignored.
        if (url.isEmpty()) return false
        // A non-positive interval means 86400 on both sides, so 0 and 86400 compare equal.
        val interval = if (configInterval <= 0) 86400 else configInterval
        val parsedInterval = if (parsedConfigInterval > 0) parsedConfigInterval else 86400
        return interval != parsedInterval || configStrict != parsedConfigStrict
    }

    /** 为 URLTest/Fallback/LoadBalance 组套用全局测试 URL 与超时。 */
    private fun materializePolicyGroupExtensions() {
        if (proxyTestURL.isNotEmpty() || testTimeout > 0L) {
            for (group in policyGroups) {
                if (group.type != KLPolicyGroupType.URLTest && group.type != KLPolicyGroupType.Fallback &&
                    group.type != KLPolicyGroupType.LoadBalance
                ) {
                    continue
                }
                // Only a defaulted URL is replaced. A group's own URL or positive timeout is kept.
                if (group.urlWasDefaulted && proxyTestURL.isNotEmpty()) {
                    group.applyDefaultURL(proxyTestURL)
                }
                if (group.timeout <= 0L && testTimeout > 0L) {
                    group.applyDefaultTimeout(testTimeout)
                }
            }
        }
    }

    /** 为带 policyPath 的组合成 http provider，名称冲突时追加 "-policy-path" / "-policy-path-N"。 */
    private fun materializePolicyPathProviders() {
        val usedKeys = proxyProviders.map { kLPolicyNameMatchKey(it.name) }.toMutableSet()
        for (group in policyGroups) {
            if (group.policyPath.isEmpty() || group.name.isEmpty()) continue
            var providerName = group.name
            var suffix = 0
            // For example, if "Proxy" and "Proxy-policy-path" are taken, the result is
            // "Proxy-policy-path-2". There is never a "-1".
            while (usedKeys.contains(kLPolicyNameMatchKey(providerName))) {
                suffix++
                val name = group.name
                providerName = if (suffix == 1) name + "-policy-path" else "$name-policy-path-$suffix"
            }
            val provider = KLProxyProvider(
                providerName,
                "http",
                group.policyPath,
                null,
                if (group.policyPathUpdateInterval > 0L) group.policyPathUpdateInterval.toInt() else 86400,
                "auto"
            )
            provider.synthesizedFromGroup = true
            if (group.externalPolicyModifier.isNotEmpty()) {
                // The entries are not trimmed, so spaces around the commas stay.
                provider.policyModifiers = group.externalPolicyModifier.split(",")
            }
            proxyProviders = proxyProviders + provider
            // The new key is reserved so later groups in this loop cannot take the same name.
            usedKeys.add(kLPolicyNameMatchKey(providerName))
            group.policyPathProviderName = providerName
            group.policyProviderNames = group.policyProviderNames + providerName
            val manager = KLLogManager
            val level = KLLogLevel.Notify
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "${group.name} -> $providerName" }, level)
            }
        }
    }

    /** 按协议前缀把加密 DNS 条目并入 doh/dot/doq/doh3；原列表为空时记录该键为别名种子。 */
    private fun mergeEncryptedDNSEntries(entries: List<String>, source: String) {
        val doh = ArrayList<String>()
        val dot = ArrayList<String>()
        val doq = ArrayList<String>()
        val doh3 = ArrayList<String>()
        for (entry in entries) {
            val lowered = entry.substringBefore('#').lowercase(Locale.ROOT)
            if (lowered.startsWith("https://")) {
                doh.add(entry)
                continue
            }
            if (lowered.startsWith("h3://")) {
                doh3.add("https://" + entry.substring(5))
                continue
            }
            if (lowered.startsWith("tls://")) {
                dot.add(entry.substring(6))
                continue
            }
            if (lowered.startsWith("quic://")) {
                doq.add(entry.substring(7))
                continue
            }
            val manager = KLLogManager
            val level = KLLogLevel.Notify
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "$source: $entry" }, level)
            }
        }
        if (doh.isNotEmpty()) {
            // A key is marked as alias-seeded only if its list was empty before this merge.
            if (dohServices.isEmpty()) {
                aliasSeededDNSKeys.add("doh")
            }
            dohServices = mergeUnique(dohServices, doh)
        }
        if (dot.isNotEmpty()) {
            if (dotServices.isEmpty()) {
                aliasSeededDNSKeys.add("dot")
            }
            dotServices = mergeUnique(dotServices, dot)
        }
        if (doq.isNotEmpty()) {
            if (doqServers.isEmpty()) {
                aliasSeededDNSKeys.add("doq")
            }
            doqServers = mergeUnique(doqServers, doq)
        }
        if (doh3.isNotEmpty()) {
            if (doh3Services.isEmpty()) {
                aliasSeededDNSKeys.add("doh3")
            }
            doh3Services = mergeUnique(doh3Services, doh3)
        }
    }

    /** 追加未出现过的条目（trim + 小写比较），空条目忽略。 */
    private fun mergeUnique(existing: List<String>, additions: List<String>): List<String> {
        val seen = existing.map { it.trim().lowercase() }.toMutableSet()
        val merged = existing.toMutableList()
        for (entry in additions) {
            val key = entry.trim().lowercase()
            // Whitespace-only entries and repeats, including repeats within additions, are
            // dropped. The first spelling seen is kept.
            if (key.isEmpty() || !seen.add(key)) continue
            merged.add(entry)
        }
        return merged
    }
}
