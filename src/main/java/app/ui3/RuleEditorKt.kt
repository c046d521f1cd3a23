/*
 * Builds the form for adding or editing one rule line. The line is parsed into a draft, each field
 * becomes saveable Compose state seeded from that draft, and derived flags decide which inputs
 * apply and whether saving is allowed. All of that state, together with the callbacks, goes to
 * ruleEditorSection, which lays out the controls inside a section card. getRulePlaceholder
 * supplies the hint for the value field by rule type, and checkWindowSizeStep validates a size and
 * step pair.
 */
package app.ui3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.editor.RuleLineParser
import app.proxy.editor.FormComponents
import app.proxy.editor.RuleAttributeGetter
import app.proxy.editor.ruleEditorSection
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.calreza.chute.R

@Composable
internal fun RuleEditorDialog(
    line: String?,
    policy: List<String>,
    options: List<String>,
    scripts: ArrayList<String>,
    onCancel: () -> Unit,
    onSave: (String) -> Unit
) {
    // A line that fails to parse is edited as a new rule.
    val draft = remember(line, options) {
        // runCatching turns any parse exception into null, and remember recomputes only when line
        // or options change.
        line
            ?.let { runCatching { RuleLineParser.parseLine(it, options) }.getOrNull() }
    }
    // Each field is keyed on line and options, so opening a different rule resets it, while a
    // configuration change keeps the edits. A new rule starts as DOMAIN-SUFFIX to DIRECT.
    val ruleType = rememberSaveable(line, options, init = RuleAttributeGetter(draft, 0)) as MutableState<String>
    val ruleValue = rememberSaveable(line, options, init = RuleAttributeGetter(draft, 4)) as MutableState<String>
    val policyName = rememberSaveable(line, options, init = RuleAttributeGetter(draft, 5)) as MutableState<String>
    val forceRemoteDns = rememberSaveable(line, options, init = RuleAttributeGetter(draft, 7)) as MutableState<Boolean>
    val noResolve = rememberSaveable(line, options, init = RuleAttributeGetter(draft, 8)) as MutableState<Boolean>
    val preMatching = rememberSaveable(line, options, init = RuleAttributeGetter(draft, 10)) as MutableState<Boolean>
    val updateInterval = rememberSaveable(line, options, init = RuleAttributeGetter(draft, 9)) as MutableState<String>
    val dnsFailedState = rememberSaveable(line, options, init = RuleAttributeGetter(draft, 1)) as MutableState<Boolean>
    val notificationText = rememberSaveable(line, options, init = RuleAttributeGetter(draft, 2)) as MutableState<String>
    val notifyInterval = rememberSaveable(line, options, init = RuleAttributeGetter(draft, 3)) as MutableState<String>
    val comment = rememberSaveable(line, options, init = RuleAttributeGetter(draft, 6)) as MutableState<String>
    // A new or unparsable rule carries no extra options.
    val preservedOptions = draft?.preservedOptions ?: emptyList()
    // FINAL is the only type that may be saved without a value, as policyReady below shows.
    val dnsFailed = ruleType.value == "FINAL"
    // distinct keeps the first occurrence, so options [LAN, Ads] give [SYSTEM, LAN, Ads, URL].
    val urlTest = (listOf("SYSTEM", "LAN") + options + "URL").distinct()
    val script = ruleType.value == "SCRIPT"
    val geoip = ruleType.value == "GEOIP"
    val ruleset = ruleType.value == "RULE-SET"
    // A RULE-SET value must name a known set or be an http(s) URL.
    val ruleSetPolicyInvalid = ruleset && urlTest.none {
        it.equals(ruleValue.value, ignoreCase = true) ||
            (it == "URL" && ruleValue.value.startsWith("http"))
    }
    // Saving needs a policy, plus a value for every type except FINAL; a blank value with policy
    // DIRECT is ready only when the type is FINAL.
    val policyReady = policyName.value.isNotBlank() && (dnsFailed || ruleValue.value.isNotBlank())
    val rejectFamily = KLRule.isRejectFamily(policyName.value)

    // The title says edit whenever a line was given, even when it failed to parse and the fields
    // started from new-rule defaults.
    FormComponents.SectionCard(
        title = stringResource(if (line == null) R.string.ef_rule_new else R.string.ef_rule_edit)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // ruleEditorSection returns a lambda over the column scope, which is invoked here. Its
            // arguments are positional, so any change to its parameter order must be mirrored in
            // this call.
            ruleEditorSection(
                dnsFailed, ruleType, ruleValue, geoip, script, scripts, ruleset, ruleSetPolicyInvalid, urlTest, policy,
                policyName, forceRemoteDns, noResolve, rejectFamily, preMatching, updateInterval, dnsFailedState,
                notificationText, notifyInterval, comment, policyReady, onCancel, preservedOptions, onSave
            ).invoke(this)
        }
    }
}
/**
 * Matching is exact and case-sensitive. RULE-SET and DOMAIN-SET share the URL hint, the two port
 * types share one example, and any other type gets the generic value label.
 */
@Composable
internal fun getRulePlaceholder(type: String): String = when (type) {
    "SRC-IP" -> stringResource(R.string.ef_rule_ph_src_ip)
    "IP-CIDR" -> stringResource(R.string.ef_rule_ph_ip_cidr)
    "IP-ASN" -> stringResource(R.string.ef_rule_ph_ip_asn)
    "DOMAIN" -> stringResource(R.string.ef_rule_ph_domain)
    "DOMAIN-SUFFIX" -> stringResource(R.string.ef_rule_ph_domain_suffix)
    "PROCESS-NAME" -> stringResource(R.string.ef_rule_ph_process_name)
    "PROCESS-PATH" -> stringResource(R.string.ef_rule_ph_process_path)
    "SRC-PORT", "DEST-PORT" -> stringResource(R.string.ef_rule_ph_port_example)
    "DOMAIN-WILDCARD" -> stringResource(R.string.ef_rule_ph_domain_wildcard)
    "PROCESS-NAME-REGEX" -> stringResource(R.string.ef_rule_ph_process_name_regex)
    "DOMAIN-REGEX" -> stringResource(R.string.ef_rule_ph_domain_regex)
    "RULE-SET" -> stringResource(R.string.ef_rule_ph_rule_set_url)
    "URL-REGEX" -> stringResource(R.string.ef_rule_ph_url_regex)
    "USER-AGENT" -> stringResource(R.string.ef_rule_ph_user_agent)
    "DOMAIN-KEYWORD" -> stringResource(R.string.ef_rule_ph_domain_keyword)
    "HOSTNAME-TYPE" -> stringResource(R.string.ef_rule_ph_hostname_type)
    "DOMAIN-SET" -> stringResource(R.string.ef_rule_ph_rule_set_url)
    "PROTOCOL" -> stringResource(R.string.ef_rule_ph_protocol)
    "SCRIPT" -> stringResource(R.string.ef_rule_ph_script)
    "IN-NAME" -> stringResource(R.string.ef_rule_ph_in_name)
    "IN-PORT" -> stringResource(R.string.ef_rule_ph_in_port)
    "IN-TYPE" -> stringResource(R.string.ef_rule_ph_in_type)
    "IN-USER" -> stringResource(R.string.ef_rule_ph_in_user)
    "SUBNET" -> stringResource(R.string.ef_rule_ph_subnet)
    else -> stringResource(R.string.ef_label_value)
}
/**
 * Fails when either number is zero or negative. The message names only size when both are equal,
 * so size 0 with step 0 gives the short form, while size 3 with step 3 passes.
 */
internal fun checkWindowSizeStep(size: Int, step: Int) {
    require(size > 0 && step > 0) {
        if (size == step) {
            "size $size must be greater than zero."
        } else {
            "Both size $size and step $step must be greater than zero."
        }
    }
}
