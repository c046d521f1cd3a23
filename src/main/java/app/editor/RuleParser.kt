/*
 * Turns one rule text line into a RuleEditorDraft. parseLine first splits the line into comma
 * fields, ignoring commas inside quotes. It then tries BodyTypeList's provider lookup, and
 * otherwise maps the KLRule type to a string. In both branches the fields after the fixed leading
 * ones go to applyOptions. applyOptions turns known options into flags and keeps all others
 * verbatim.
 */
package app.editor

import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleType
import java.net.URLDecoder

/**
 * 规则解析器，将文本行拆分为类型、内容、方向与注释字段。
 */
object RuleParser {
    /**
     * Returns the list object held in RuleEditorDraft's companion, not a copy.
     */
    fun getSupportedTypes(): List<String> {
        return RuleEditorDraft.supportedTypes
    }

    fun parseLine(line: String, resources: List<String>?): RuleEditorDraft {
        val normalized = KLLine.contentStringOf(line).trim()
        // 逐字符扫描，引号内的逗号不作为字段分隔符
        val parts = mutableListOf<String>()
        run {
            val current = StringBuilder()
            var inQuotes = false
            for (ch in normalized) {
                // The quote character still goes into the field, so `a,"x,y",b` splits into a,
                // "x,y" (quotes kept) and b.
                if (ch == '"') {
                    inQuotes = !inQuotes
                }
                if (ch == ',' && !inQuotes) {
                    parts.add(current.toString().trim())
                    current.setLength(0)
                } else {
                    current.append(ch)
                }
            }
            // The last field is always added, so a trailing comma yields an empty final part,
            // which applyOptions skips.
            parts.add(current.toString().trim())
        }
        // The lookup receives the raw line, not the normalized one. When it matches, the KLRule
        // parse below never runs.
        val providerDraft = BodyTypeList.findProviderRuleSet(line, resources)
        if (providerDraft != null) {
            val draft = RuleEditorDraft(
                type = "RULE-SET",
                content = providerDraft.content,
                direction = providerDraft.direction,
                comment = providerDraft.comment
            )
            // The first three fields are taken as type, content and direction, and everything
            // after them is treated as options.
            return applyOptions(draft, parts.drop(3))
        }
        val klRule = KLRule(line)
        val type = when (klRule.type) {
            KLRuleType.Domain -> "DOMAIN"
            KLRuleType.DomainSuffix -> "DOMAIN-SUFFIX"
            KLRuleType.DomainKeyword -> "DOMAIN-KEYWORD"
            KLRuleType.IPCIDR -> "IP-CIDR"
            KLRuleType.GEOIP -> "GEOIP"
            KLRuleType.UserAgent -> "USER-AGENT"
            KLRuleType.URLRegex -> "URL-REGEX"
            KLRuleType.ProcessName -> "PROCESS-NAME"
            KLRuleType.DestPort -> "DEST-PORT"
            KLRuleType.SRCIP -> "SRC-IP"
            KLRuleType.InPort -> "IN-PORT"
            KLRuleType.RuleSet -> "RULE-SET"
            KLRuleType.DomainSet -> "DOMAIN-SET"
            KLRuleType.SRCPort -> "SRC-PORT"
            KLRuleType.DomainWildcard -> "DOMAIN-WILDCARD"
            KLRuleType.DomainRegex -> "DOMAIN-REGEX"
            KLRuleType.ProcessPath -> "PROCESS-PATH"
            KLRuleType.Protocol -> "PROTOCOL"
            KLRuleType.IPASN -> "IP-ASN"
            KLRuleType.Subnet -> "SUBNET"
            KLRuleType.ProcessNameRegex -> "PROCESS-NAME-REGEX"
            KLRuleType.HostnameType -> "HOSTNAME-TYPE"
            KLRuleType.InType -> "IN-TYPE"
            KLRuleType.InUser -> "IN-USER"
            KLRuleType.InName -> "IN-NAME"
            KLRuleType.Script -> "SCRIPT"
            KLRuleType.Final -> "FINAL"
            // 组合及未知类型，回退到首字段推断
            KLRuleType.AND, KLRuleType.OR, KLRuleType.NOT, KLRuleType.Unknown -> null
        }
        // For combined or unknown rules the first field is upper-cased, so "and,(...),DIRECT" gets
        // type "AND".
        val finalType = type ?: parts.firstOrNull()?.uppercase() ?: ""
        val parsed = RuleEditorDraft(
            type = finalType,
            content = klRule.subnetSelector ?: klRule.content ?: "",
            direction = klRule.direction.ifBlank { "DIRECT" },
            comment = klRule.comment ?: ""
        )
        // A FINAL line has no content field, so options start one field earlier:
        // "FINAL,Proxy,dns-failed" drops two fields and leaves ["dns-failed"].
        return applyOptions(parsed, parts.drop(if (finalType == "FINAL") 2 else 3))
    }

    /**
     * Each option is trimmed and its key matched case-insensitively. A recognised option sets a
     * flag on a copy of the draft. The type and direction checks read the incoming draft, and the
     * result's preservedOptions is replaced, not appended to.
     */
    fun applyOptions(draft: RuleEditorDraft, options: List<String>): RuleEditorDraft {
        var next = draft
        val preserved = mutableListOf<String>()
        val type = draft.type
        for (rawOption in options) {
            val option = rawOption.trim()
            val lowerOption = option.lowercase()
            // Empty fields are dropped and never reach preservedOptions.
            if (option.isEmpty()) {
                continue
            }
            if (lowerOption == "force-remote-dns" && RuleEditorDraft.domainTypes.contains(type)) {
                next = next.copy(forceRemoteDns = true)
                continue
            }
            if (lowerOption == "no-resolve" && RuleEditorDraft.ipTypes.contains(type)) {
                next = next.copy(noResolve = true)
                continue
            }
            if (lowerOption.startsWith("update-interval=") && (type == "RULE-SET" || type == "DOMAIN-SET")) {
                // The value is everything after the first '=', trimmed. Only the key is
                // lower-cased, so the value keeps its case.
                next = next.copy(updateInterval = option.substringAfter('=', option).trim())
                continue
            }
            if (lowerOption == "pre-matching" && KLRule.isRejectFamily(draft.direction)) {
                next = next.copy(preMatching = true)
                continue
            }
            // This option is accepted for every type and direction.
            if (lowerOption == "extended-matching") {
                next = next.copy(extendedMatching = true)
                continue
            }
            if (lowerOption == "dns-failed" && type == "FINAL") {
                next = next.copy(dnsFailed = true)
                continue
            }
            if (lowerOption.startsWith("notification-text=")) {
                val rawValue = option.substringAfter('=', option)
                val unquoted = rawValue.trim().removeSurrounding("\"")
                // 保留字面量 '+' 后按 URL 编码解码，失败时使用原文
                val decoded = runCatching {
                    // Encoding '+' as %2B stops the decoder from turning it into a space, so
                    // "a+b%20c" decodes to "a+b c".
                    URLDecoder.decode(unquoted.replace("+", "%2B"), "UTF-8")
                }.getOrDefault(unquoted)
                next = next.copy(notificationText = decoded)
                continue
            }
            if (lowerOption.startsWith("notification-interval=")) {
                next = next.copy(notificationInterval = option.substringAfter('=', option).trim())
                continue
            }
            // An unknown option, or a known one whose type or direction check failed, is kept here
            // verbatim and in its original order.
            preserved.add(option)
        }
        return next.copy(preservedOptions = preserved)
    }
}
