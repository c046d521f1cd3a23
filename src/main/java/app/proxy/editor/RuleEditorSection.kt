/*
 * Lays out the rule form from top to bottom: a type dropdown with a help line for the type, one
 * value input, the policy dropdown, option checkboxes, an update interval, notification text and
 * interval, a comment, and then the cancel/save card. Flags computed by the caller decide which
 * value input appears. The checkbox and interval rows test ruleType.value and ruleValue.value
 * directly, so they follow those states as the user edits them. A hidden row keeps its state, and
 * RuleLineBuilder receives every state on save.
 */
package app.proxy.editor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.calreza.chute.R
import app.proxy.rules.CountryCodes
import app.proxy.editor.FormComponents.CancelSaveCard
import app.proxy.editor.FormComponents.CheckboxRow
import app.proxy.editor.FormComponents.DropdownSelector
import app.proxy.editor.FormComponents.LabeledSwitchInput
import app.editor.RuleEditorDraft
import app.ui3.getRulePlaceholder

/**
 * Builds the rule editor body as a composable lambda. Every field writes straight into the
 * MutableState it is given, and only RuleLineBuilder reads them back into a rule line. Final
 * rules skip the type and value fields and get the dns-failed checkbox instead. With no policies,
 * the policy dropdown falls back to DIRECT and REJECT.
 */
fun ruleEditorSection(
    isFinalRule: Boolean,
    ruleType: MutableState<String>,
    ruleValue: MutableState<String>,
    isGeoipType: Boolean,
    isScriptType: Boolean,
    scriptNames: ArrayList<String>,
    isRuleSetType: Boolean,
    isUrlRuleSet: Boolean,
    ruleSetNames: List<String>,
    policies: List<String>,
    ruleTarget: MutableState<String>,
    forceRemoteDns: MutableState<Boolean>,
    noResolve: MutableState<Boolean>,
    supportsPreMatching: Boolean,
    preMatchingState: MutableState<Boolean>,
    updateInterval: MutableState<String>,
    dnsFailedState: MutableState<Boolean>,
    notificationTextState: MutableState<String>,
    notificationIntervalState: MutableState<String>,
    commentState: MutableState<String>,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    preservedOptions: List<String>,
    onSave: (String) -> Unit
): @Composable ColumnScope.() -> Unit = {
    if (!isFinalRule) {
        // Picking a type also rewrites ruleValue, so most switches drop the old value. For
        // example, going from GEOIP "JP" to DOMAIN leaves "", and switching any type to RULE-SET
        // gives "SYSTEM" whatever was there before.
        DropdownSelector(
            label = stringResource(R.string.ef_label_type),
            selected = ruleType.value,
            options = RuleEditorDraft.supportedTypes,
            // RULE-SET starts from SYSTEM, GEOIP keeps its value or starts from CN, SCRIPT keeps its
            // value, and any other type starts empty.
            onSelect = { type ->
                ruleType.value = type
                ruleValue.value = when (type) {
                    "RULE-SET" -> "SYSTEM"
                    "GEOIP" -> ruleValue.value.ifBlank { "CN" }
                    "SCRIPT" -> ruleValue.value
                    else -> ""
                }
            }
        )
        // Each listed type maps to its own help string. A type with no branch here, including any
        // supportedTypes entry missing from this list, gets "" and the help line stays empty.
        val ruleTypeFooterRes = when (ruleType.value) {
            "IP-ASN" -> stringResource(R.string.ef_rule_footer_ip_asn)
            "URL-REGEX" -> stringResource(R.string.ef_rule_footer_url_regex)
            "SCRIPT" -> stringResource(R.string.ef_rule_footer_script)
            "SRC-IP" -> stringResource(R.string.ef_rule_footer_src_ip)
            "SUBNET" -> stringResource(R.string.ef_rule_footer_subnet)
            "IN-NAME" -> stringResource(R.string.ef_rule_footer_in_name)
            "IN-PORT" -> stringResource(R.string.ef_rule_footer_in_port)
            "IN-TYPE" -> stringResource(R.string.ef_rule_footer_in_type)
            "IN-USER" -> stringResource(R.string.ef_rule_footer_in_user)
            "IP-CIDR" -> stringResource(R.string.ef_rule_footer_ip_cidr)
            "DOMAIN-KEYWORD" -> stringResource(R.string.ef_rule_footer_domain_keyword)
            "HOSTNAME-TYPE" -> stringResource(R.string.ef_rule_footer_hostname_type)
            "DOMAIN-SET" -> stringResource(R.string.ef_rule_footer_domain_set)
            "PROTOCOL" -> stringResource(R.string.ef_rule_footer_protocol)
            "PROCESS-NAME" -> stringResource(R.string.ef_rule_footer_process_name)
            "PROCESS-PATH" -> stringResource(R.string.ef_rule_footer_process_path)
            "GEOIP" -> stringResource(R.string.ef_rule_footer_geoip)
            "SRC-PORT" -> stringResource(R.string.ef_rule_footer_src_port)
            "DEST-PORT" -> stringResource(R.string.ef_rule_footer_dest_port)
            "DOMAIN-WILDCARD" -> stringResource(R.string.ef_rule_footer_domain_wildcard)
            "PROCESS-NAME-REGEX" -> stringResource(R.string.ef_rule_footer_process_name_regex)
            "DOMAIN-REGEX" -> stringResource(R.string.ef_rule_footer_domain_regex)
            "DOMAIN-SUFFIX" -> stringResource(R.string.ef_rule_footer_domain_suffix)
            "RULE-SET" -> stringResource(R.string.ef_rule_footer_rule_set)
            "USER-AGENT" -> stringResource(R.string.ef_rule_footer_user_agent)
            "DOMAIN" -> stringResource(R.string.ef_rule_footer_domain)
            else -> ""
        }
        Text(
            text = ruleTypeFooterRes,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp
        )
    }
    if (isFinalRule) {
        // this rule has no value field
    } else if (isGeoipType) {
        // The first caller flag that holds picks the value input, checked in the order final,
        // GEOIP, script, rule set, then free text. So if both isGeoipType and isScriptType were
        // true, only the country dropdown would show. A blank value is displayed as CN here, but
        // ruleValue stays blank until a code is picked.
        DropdownSelector(
            label = stringResource(R.string.ef_label_country_code),
            selected = ruleValue.value.takeIf { !it.isBlank() } ?: "CN",
            options = CountryCodes.codes,
            onSelect = { code ->
                ruleValue.value = code
            }
        )
    } else if (isScriptType) {
        // With no scripts there is nothing to choose, so only the hint shows and ruleValue keeps
        // what it held. After a switch to SCRIPT, that is the previous type's value.
        if (scriptNames.isEmpty()) {
            Text(
                text = stringResource(R.string.ef_rule_no_scripts_hint),
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp
            )
        } else {
            DropdownSelector(
                label = stringResource(R.string.ef_label_script),
                selected = ruleValue.value,
                options = scriptNames,
                onSelect = { value ->
                    ruleValue.value = value
                }
            )
        }
    } else if (isRuleSetType) {
        // For URL rule sets the dropdown reads "URL", and the URL itself is edited in the field
        // below. Otherwise the current value is shown only if it matches a set name ignoring case,
        // and it keeps the user's spelling: "proxy" with names ["Proxy"] shows "proxy". A value
        // that matches no name shows "SYSTEM", and ruleValue is left unchanged.
        val ruleSetLabel = if (isUrlRuleSet) "URL" else {
            val currentValue = ruleValue.value
            if (ruleSetNames.any { it.equals(currentValue, ignoreCase = true) }) currentValue else "SYSTEM"
        }
        // Picking a named set overwrites ruleValue, including any URL typed below. Whether the URL
        // field then goes away depends on what the caller passes as isUrlRuleSet.
        DropdownSelector(
            label = stringResource(R.string.ef_rule_rule_set),
            selected = ruleSetLabel,
            options = ruleSetNames,
            onSelect = { value ->
                ruleValue.value = value
            }
        )
        if (isUrlRuleSet) {
            // This field edits the same ruleValue, and a value starting with http also brings up
            // the update interval row further down.
            LabeledSwitchInput(
                label = getRulePlaceholder(ruleType.value),
                value = ruleValue.value,
                onValueChange = { value ->
                    ruleValue.value = value
                }
            )
        }
    } else {
        // After a switch to one of these types, the field starts empty because the type dropdown
        // cleared ruleValue.
        LabeledSwitchInput(
            label = getRulePlaceholder(ruleType.value),
            value = ruleValue.value,
            onValueChange = { value ->
                ruleValue.value = value
            }
        )
    }
    val policyOrDefault = if (policies.isEmpty()) listOf("DIRECT", "REJECT") else policies
    DropdownSelector(
        label = stringResource(R.string.ef_label_policy),
        selected = ruleTarget.value,
        options = policyOrDefault,
        onSelect = { value ->
            ruleTarget.value = value
        }
    )
    if (ruleType.value in RuleEditorDraft.forceRemoteDnsTypes) {
        // Hiding this row does not reset forceRemoteDns, and RuleLineBuilder gets the state either
        // way. A tick made under an earlier type therefore stays set.
        CheckboxRow(
            label = stringResource(R.string.ef_rule_force_remote_dns),
            checked = forceRemoteDns.value,
            onCheckedChange = { value ->
                forceRemoteDns.value = value
            }
        )
    }
    if (ruleType.value in RuleEditorDraft.noResolveTypes) {
        // Works the same way as the row above, using noResolveTypes and noResolve.
        CheckboxRow(
            label = stringResource(R.string.ef_rule_no_resolve),
            checked = noResolve.value,
            onCheckedChange = { value ->
                noResolve.value = value
            }
        )
    }
    if (supportsPreMatching) {
        // This row follows the caller's supportsPreMatching flag rather than ruleType.value.
        CheckboxRow(
            label = stringResource(R.string.ef_rule_pre_matching),
            checked = preMatchingState.value,
            onCheckedChange = { value ->
                preMatchingState.value = value
            }
        )
    }
    if (ruleType.value in listOf("RULE-SET", "DOMAIN-SET") && ruleValue.value.startsWith("http", ignoreCase = true)) {
        LabeledSwitchInput(
            label = stringResource(R.string.ef_rule_update_interval),
            value = updateInterval.value,
            onValueChange = { value ->
                updateInterval.value = value
            }
        )
    }
    if (isFinalRule) {
        CheckboxRow(
            label = stringResource(R.string.ef_rule_dns_failed),
            checked = dnsFailedState.value,
            onCheckedChange = { value ->
                dnsFailedState.value = value
            }
        )
    }
    LabeledSwitchInput(
        label = stringResource(R.string.ef_rule_notification_text),
        value = notificationTextState.value,
        onValueChange = { value ->
            notificationTextState.value = value
        }
    )
    if (!notificationTextState.value.isBlank()) {
        // This row appears only while the notification text has non-whitespace content. Clearing
        // the text hides it but keeps notificationIntervalState, which still goes to
        // RuleLineBuilder.
        LabeledSwitchInput(
            label = stringResource(R.string.ef_rule_notification_interval),
            value = notificationIntervalState.value,
            onValueChange = { value ->
                notificationIntervalState.value = value
            }
        )
    }
    Text(
        text = stringResource(R.string.ef_rule_notification_hint),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp
    )
    LabeledSwitchInput(
        label = stringResource(R.string.ef_label_comment),
        value = commentState.value,
        onValueChange = { value ->
            commentState.value = value
        }
    )
    CancelSaveCard(
        enabled = isSaving,
        onCancel = onDismiss,
        onSave = RuleLineBuilder(
            preservedOptions,
            onSave,
            ruleType,
            ruleValue,
            ruleTarget,
            commentState,
            forceRemoteDns,
            noResolve,
            updateInterval,
            preMatchingState,
            dnsFailedState,
            notificationTextState,
            notificationIntervalState
        )
    )
}
