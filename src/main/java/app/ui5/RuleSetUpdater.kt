/*
 * Saves an edited inline rule set into the configuration draft, then leaves the editor. Each call
 * stores rules under name, drops the entry under previousName on a rename, rewrites RULE-SET
 * references to the new name, and writes the draft in one copy before calling navigateBack.
 */
package app.ui5

import androidx.compose.runtime.MutableState
import app.converter.StructuredConfigurationDraft
import com.calreza.chute.ConfigurationStructuredEditorActivity
import java.util.regex.Pattern

/** インラインルールセットを保存し、名前が変わった場合は RULE-SET 参照も書き換える。 */
internal class RuleSetUpdater(
private val previousName: String?,
private val configState: MutableState<StructuredConfigurationDraft>,
private val proxiesState: MutableState<List<SimpleProxyDraft>>,
private val dnsState: MutableState<StructuredDnsDraft>,
private val hostsState: MutableState<List<HostEntry>>,
private val ruleStore: e1.r_2,
private val forceRefresh: Boolean,
private val activity: ConfigurationStructuredEditorActivity,
private val rulesState: MutableState<String>,
private val tunState: MutableState<StructuredTunDraft>,
private val logState: MutableState<StructuredLogDraft>,
private val appsState: MutableState<StructuredPerAppDraft>
) : (String, String) -> Unit {

    
override fun invoke(name: String, rules: String) {
    val cur = configState.value.inlineRulesets ?: emptyMap()
    val m = cur.toMutableMap()
    // Removing the old key keeps a rename from leaving both entries; a null previousName removes
    // nothing.
    previousName?.let { if (it != name) m.remove(it) }
    m[name] = rules
    var nextRules: String = configState.value.rules
    if (previousName != null && previousName != name) {
        val ref = configState.value.rules
        if (previousName != name && !previousName.isBlank()) {
            // The \2 backreference needs the same quote on both sides, and the lookahead needs a
            // comma, ) or end of text next, so renaming ads to block turns RULE-SET,ads,REJECT
            // into RULE-SET,block,REJECT but leaves ads2 alone.
            val re = Regex(
                "(?i)(RULE-SET\\s*,\\s*)(\"?)(" + Pattern.quote(previousName) + ")\\2(?=\\s*(?:[,)]|$))"
            )
            // 引用符の有無を保ったまま旧名を新しい名前に置き換える
            nextRules = re.replace(ref) { match ->
                match.groupValues[1] + match.groupValues[2] + name + match.groupValues[2]
            }
        }
    }
    configState.value = configState.value.copy(rules = nextRules, inlineRulesets = m)
    navigateBack(proxiesState, dnsState, hostsState, ruleStore, forceRefresh, activity, rulesState, tunState, logState, appsState, false)
}
}
