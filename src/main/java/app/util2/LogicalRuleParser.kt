package app.util2

import app.rules.LogicalRule
import app.rules.splitRuleFields
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import java.util.Locale

/**
 * 解析逻辑规则行（AND / OR / NOT），格式不符时返回 null。
 */
fun parseLogicalRule(line: String): LogicalRule? {
    val trimmed = line.trim()
    val comment = KLLine(trimmed).comment?.trim() ?: ""
    val content = KLLine.contentStringOf(trimmed).trim()
    // Locale.ROOT keeps case folding independent of the device language, so "and" matches "AND"
    // everywhere.
    val type = content.substringBefore(',').uppercase(Locale.ROOT)
    if (type == "AND" || type == "OR" || type == "NOT") {
        // This skips the type and the comma after it; content holding only the type leaves rest
        // empty, and the line is then rejected.
        val rest = if (content.length > type.length) content.substring(type.length + 1) else ""
        // The first ")),"" ends the condition block, and end + 2 keeps the closing "))". For
        // "AND,((A),(B)),P", rest is "((A),(B)),P", the conditions are "((A),(B))" and the tail is
        // "P".
        val end = rest.indexOf(")),")
        if (end >= 0) {
            val conditionsPart = rest.substring(0, end + 2)
            val tail = rest.substring(end + 3)
            val fields = splitRuleFields(tail)
            val policy = fields.firstOrNull()?.trim() ?: ""
            // A missing policy, or conditions not wrapped in "((" and "))", makes the line
            // invalid.
            if (policy.isNotEmpty() && conditionsPart.startsWith("((") && conditionsPart.endsWith("))")) {
                // Stripping the outer pairs leaves "A),(B", so depth starts inside the first
                // sub-rule and drops below zero at its ")".
                val inner = conditionsPart.substring(2, conditionsPart.length - 2)
                val subRules: List<String>
                if (inner.isEmpty()) {
                    subRules = emptyList()
                } else {
                    // 按顶层 "),(" 拆分子规则
                    val parts = ArrayList<String>()
                    var start = 0
                    var depth = 0
                    var i = 0
                    while (i < inner.length) {
                        val c = inner[i]
                        if (c == '(') {
                            depth++
                        } else if (c == ')' && --depth <= 0) {
                            var j = i + 1
                            while (j < inner.length && inner[j].isWhitespace()) j++
                            if (j < inner.length && inner[j] == ',') {
                                do {
                                    j++
                                } while (j < inner.length && inner[j].isWhitespace())
                                if (j < inner.length && inner[j] == '(') {
                                    val part = inner.substring(start, i)
                                    if (part.isNotEmpty()) {
                                        parts.add(part)
                                    }
                                    start = j + 1
                                    // Depth restarts at zero because the next part begins just
                                    // after its own "(".
                                    depth = 0
                                    i = j
                                }
                            }
                        }
                        i++
                    }
                    // The text after the last split, or the whole inner text when nothing was
                    // split, becomes the final sub-rule.
                    if (start < inner.length) {
                        val part = inner.substring(start)
                        if (part.isNotEmpty()) {
                            parts.add(part)
                        }
                    }
                    subRules = parts
                }
                // Options are the fields after the policy, trimmed, with blanks dropped.
                val options = fields.drop(1).map { it.trim() }.filter { it.isNotEmpty() }
                return LogicalRule(type, subRules, policy, comment, options)
            }
        }
    }
    return null
}
