/*
 * Turns one rule line into a RuleEditorDraft. It first splits the line's content on commas that
 * are outside double quotes. A rule-set entry that SurgeConfigUtils matches against the editor
 * lines takes priority. Otherwise the KLRule type is mapped to its uppercase keyword. The parts
 * after the rule's fixed fields go to applyOptions, which sets the flags it recognises and keeps
 * every other option, in order, as preserved options.
 */
package app.editor

import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleType
import java.net.URLDecoder

object RuleLineParser {

    fun parseLine(line: String, editorLines: List<String>): RuleEditorDraft {
        val sanitized = KLLine.contentStringOf(line).trim()
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        // Commas inside double quotes do not split the line.
        sanitized.forEach { character ->
            if (character == '"') {
                // Quote characters flip the state and stay in the token, so quoted values keep
                // their quotes, and an unmatched quote stops splitting for the rest of the line.
                inQuotes = !inQuotes
            }
            if (character == ',' && !inQuotes) {
                parts.add(current.toString().trim())
                current.setLength(0)
            } else {
                current.append(character)
            }
        }
        // Adding the last token after the loop means an empty line gives one empty part, and a
        // trailing comma gives an empty final part.
        parts.add(current.toString().trim())
        val ruleSetRule = SurgeConfigUtils.findRuleSetLine(line, editorLines)
        if (ruleSetRule != null) {
            // Rule-set lines have type, content and direction first, so options start at the
            // fourth part: "RULE-SET,x,DIRECT,no-resolve" passes ["no-resolve"].
            return applyOptions(
                RuleEditorDraft(
                    type = "RULE-SET",
                    content = ruleSetRule.content,
                    direction = ruleSetRule.direction,
                    comment = ruleSetRule.comment
                ),
                parts.drop(3)
            )
        }
        val rule = KLRule(line)
        // Logical and unknown types map to null, so the draft's type falls back to the first split
        // part, uppercased.
        val normalizedType = when (rule.type) {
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
            KLRuleType.AND -> null
            KLRuleType.OR -> null
            KLRuleType.NOT -> null
            KLRuleType.Unknown -> null
        }
        // A non-null subnet selector wins over the plain content, and a blank direction becomes
        // DIRECT.
        val draft = RuleEditorDraft(
            type = normalizedType ?: parts.getOrNull(0)?.uppercase().orEmpty(),
            content = rule.getSubnetSelector() ?: rule.content.orEmpty(),
            direction = rule.direction.ifBlank { "DIRECT" },
            comment = rule.comment.orEmpty()
        )
        // FINAL carries no content field, so its options begin at the third part:
        // "FINAL,DIRECT,dns-failed" passes ["dns-failed"].
        return applyOptions(draft, if (draft.type == "FINAL") parts.drop(2) else parts.drop(3))
    }

    fun applyOptions(draft: RuleEditorDraft, options: List<String>): RuleEditorDraft {
        var current = draft
        val preservedOptions = mutableListOf<String>()
        // Empty options are dropped. A known flag applies only when the draft's type or direction
        // allows it; otherwise it falls through to the preserved options.
        options.map { it.trim() }.filter { it.isNotEmpty() }.forEach { option ->
            val lower = option.lowercase()
            when {
                lower == "force-remote-dns" && current.type in RuleEditorDraft.forceRemoteDnsTypes -> {
                    current = current.copy(forceRemoteDns = true)
                }

                lower == "no-resolve" && current.type in RuleEditorDraft.noResolveTypes -> {
                    current = current.copy(noResolve = true)
                }

                // The key is matched without regard to case, but the value keeps its original
                // case.
                lower.startsWith("update-interval=") && current.type in listOf("RULE-SET", "DOMAIN-SET") -> {
                    current = current.copy(updateInterval = option.substringAfter('=').trim())
                }

                lower == "pre-matching" && KLRule.isRejectFamily(current.direction) -> {
                    current = current.copy(preMatching = true)
                }

                lower == "dns-failed" && current.type == "FINAL" -> {
                    current = current.copy(dnsFailed = true)
                }

                lower.startsWith("notification-text=") -> {
                    val encoded = option.substringAfter('=').trim().removeSurrounding("\"")
                    current = current.copy(
                        notificationText = runCatching {
                            // Escaping '+' as %2B keeps it a plus instead of a space, and
                            // malformed escapes fall back to the undecoded text.
                            URLDecoder.decode(encoded.replace("+", "%2B"), "UTF-8")
                        }.getOrDefault(encoded)
                    )
                }

                lower.startsWith("notification-interval=") -> {
                    current = current.copy(notificationInterval = option.substringAfter('=').trim())
                }

                else -> preservedOptions += option
            }
        }
        // The preserved list replaces any the incoming draft already had.
        return current.copy(preservedOptions = preservedOptions)
    }

    /**
     * Returns the list held by RuleEditorDraft.
     */
    fun getSupportedTypes(): List<String> = RuleEditorDraft.supportedTypes

}
