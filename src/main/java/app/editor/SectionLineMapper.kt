/*
 * Applies one mapping, chosen by kind, that is bound to the same value. The mappings replace regex
 * matches, call the record and rule managers, build summary labels for parsed config lines, set
 * semantics on a Compose receiver, or make a dashboard entry for a host. Each branch casts the
 * input to the type it expects, so a mismatched input throws a ClassCastException. Branches that
 * parse fall back to value when parsing throws.
 */
package app.editor

import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import app.dashboard.DashboardEntry
import app.rules.RewriteLabels
import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSuspend
import com.CalreZa.KLNEKit.Manager.KLRecordManager
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.Utils.ActionCallback
import com.calreza.chute.R

/**
 * One of several mappings bound to [value]; [kind] selects which one is applied to the input.
 */
class SectionLineMapper(
    val value: String,
    val kind: Int
) : Function1<Any?, Any?> {
    override fun invoke(input: Any?): Any? {
        return when (kind) {
            // Kind 0 ignores the match's content and replaces it with value as it is; the cast
            // still fails on input that is not a MatchResult.
            0 -> {
                input as MatchResult
                value
            }
            1 -> {
                // Group 1 is the prefix, group 2 the quote used around the name (if any)
                val match = input as MatchResult
                val quote = match.groupValues[2]
                var name = value
                // With no captured quote, the name is quoted only if it has a comma or whitespace:
                // "My Proxy" becomes "\"My Proxy\"", but "Proxy1" stays bare.
                if (quote.isEmpty()) {
                    if (name.any { it == ',' || it.isWhitespace() }) {
                        name = "\"" + name + "\""
                    }
                } else {
                    // A captured quote is reused on both sides, so a name that was single-quoted
                    // stays single-quoted.
                    name = quote + name + quote
                }
                match.groupValues[1] + name
            }
            2 -> KLRecordManager.matchRecordLine(value, input as String)
            3 -> {
                @Suppress("UNCHECKED_CAST")
                KLRecordManager.mapRecordFields(value, input as Map<String, Any?>)
            }
            4 -> {
                @Suppress("UNCHECKED_CAST")
                KLRecordManager.mapRecordValues(value, input as Map<String, Any?>)
            }
            5 -> KLRuleManager.evaluateMatch(value, input as KLRuleManager.MatchState)
            6 -> {
                val line = input as String
                // parse may return null, which the let passes on as null; label ?: value covers
                // that case, and getOrDefault covers a thrown parse.
                val label = runCatching {
                    KLBodyRewrite.parse(line)?.let { rewrite ->
                        RewriteLabels.typeName(rewrite.type) + ": " + rewrite.urlRegex
                    }
                }.getOrDefault(value)
                label ?: value
            }
            7 -> {
                val line = input as String
                runCatching {
                    val suspend = KLSSIDSuspend(line)
                    val selector = suspend.selector ?: suspend.SSID
                    // The suspend part is dropped only when no suspend was given and DNS is
                    // overridden; otherwise it is shown.
                    val suspendText = if (!suspend.suspendSpecified && suspend.overridesDNS) null
                    else "suspend=" + suspend.suspend
                    val dns = if (suspend.overridesDNS) "DNS" else null
                    // Null parts are skipped, so a selector "Home" with DNS overridden and no
                    // suspend given yields "Home | DNS".
                    listOfNotNull(selector, suspendText, dns).joinToString(" | ")
                }.getOrDefault(value)
            }
            8 -> {
                val line = input as String
                runCatching {
                    // The line splits at its first '='; the trimmed left side becomes the rule set
                    // and the trimmed right side the parameter. A line without '=' yields value.
                    val divides = line.indexOf('=')
                    if (divides < 0) {
                        value
                    } else {
                        val ruleSet = line.substring(0, divides).trim()
                        val parameter = line.substring(divides + 1).trim()
                        val mitmScript = KLSJSScript.parse(ruleSet, parameter)
                        // A null parse or a missing type or path shows "?" in its place.
                        val typeText = mitmScript?.type?.typeString() ?: "?"
                        val scriptPath = mitmScript?.scriptPath ?: "?"
                        "$typeText | $scriptPath"
                    }
                }.getOrDefault(value)
            }
            9 -> {
                // The receiver's semantics are set with value as an argument; the branch returns
                // Unit.
                val receiver = input as SemanticsPropertyReceiver
                m2.r_2.j.a(receiver, m2.e_2())
                m2.t_2.e(receiver, value)
                receiver[m2.i.u] = AccessibilityAction(null, ActionCallback(26))
                Unit
            }
            10 -> {
                val host = input as String
                // Each host becomes a dashboard entry with the fixed strings HOST and /etc/hosts
                // and value in between.
                DashboardEntry(host, "HOST", value, "/etc/hosts", labelRes = R.string.dash_section_host)
            }
            else -> {
                // Any kind outside 0 to 10, including a negative one, falls here and sets
                // semantics with value.
                val receiver = input as SemanticsPropertyReceiver
                m2.t_2.d(receiver, value)
                Unit
            }
        }
    }

}
