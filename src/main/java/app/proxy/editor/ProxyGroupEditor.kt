/*
 * Renders the editor form for one proxy group and turns its state into a ProxyGroup on save. Every
 * field lives in a MutableState owned by the caller, so each edit writes straight into that state
 * and the form recomposes from it; the function remembers no state of its own. The group type
 * chosen in the first selector decides which branch is drawn: ssid groups build a list of
 * SSID-to-policy pairs, and every other type builds an ordered list of included policies followed
 * by options for select, relay or the url-test family. On save the name is trimmed and checked
 * against existingNames, and then either recorded in formError or passed, with all other state, to
 * onSubmit.
 */
package app.proxy.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calreza.chute.R

import app.proxy.ui.editorTextFieldColors
import app.util2.stringRes

/**
 * Content of the proxy group editor section.
 *
 * Name and group type are always shown. The remaining fields depend on the
 * selected group type: "ssid" groups edit their SSID rules, all other types
 * edit the ordered list of included policies plus their type-specific options.
 */
@Composable
fun ColumnScope.ProxyGroupEditor(
    name: MutableState<String>,
    groupType: MutableState<String>,
    formError: MutableState<String?>,
    allProxyName: ArrayList<String>,
    onPolicyAction: (String) -> String,
    defaultPolicyValue: MutableState<String>,
    cellularPolicyValue: MutableState<String>,
    ssidRuleName: MutableState<String>,
    availablePolicy: MutableState<String>,
    onEdit: () -> Unit,
    includedPolicies: MutableState<List<String>>,
    defaultIndexValue: MutableState<String>,
    hidden: MutableState<Boolean>,
    interruptExisting: MutableState<Boolean>,
    needsTwoMembers: Boolean,
    testUrl: MutableState<String>,
    testInterval: MutableState<String>,
    timeout: MutableState<String>,
    tolerance: MutableState<String>,
    strategy: MutableState<String>,
    lazy: MutableState<Boolean>,
    maxFailedTimes: MutableState<String>,
    expectedStatus: MutableState<String>,
    idleTimeoutValue: MutableState<String>,
    underlyingProxyValue: MutableState<String>,
    filterValue: MutableState<String>,
    excludeFilterValue: MutableState<String>,
    showNew: Boolean,
    onDismiss: () -> Unit,
    ssidRules: MutableState<List<Pair<String, String>>>,
    enabled: Boolean,
    existingNames: List<String>,
    originalName: String,
    onSubmit: (ProxyGroup) -> Unit,
    ssidRuleDraft: MutableState<String>
) {
    // --- Common fields (always visible) ---
    FormComponents.LabeledSwitchInput(
        label = stringRes(R.string.ef_label_name_required),
        value = name.value,
        onValueChange = { name.value = it }
    )

    // Changing the type only clears formError. Values typed for other types stay in their states
    // and are still passed to ProxyGroup on save, even when their fields are hidden.
    FormComponents.SelectField(
        label = stringRes(R.string.ef_pg_group_type),
        selected = groupType.value,
        options = listOf("select", "url-test", "fallback", "load-balance", "ssid", "relay"),
        onSelect = {
            groupType.value = it
            formError.value = null
        }
    )

    // Reading groupType.value here subscribes this composable to it, so switching type recomposes
    // the form and swaps the whole branch below.
    if (groupType.value == "ssid") {
        // Each option label joins the proxy name with whatever onPolicyAction returns for it, and
        // trim drops the trailing space when that text is empty. For example, "HK" with "" shows
        // "HK", and "HK" with "direct" shows "HK direct".
        FormComponents.DropdownSelector(
            label = stringRes(R.string.ef_pg_default_policy_required),
            selected = defaultPolicyValue.value,
            options = allProxyName,
            optionLabel = { "$it ${onPolicyAction(it)}".trim() },
            onSelect = { defaultPolicyValue.value = it }
        )

        // Cellular Policy, an empty value is shown as "--"
        val cellularPolicy = cellularPolicyValue.value.ifBlank { "--" }

        // "--" is offered as an extra first option. Picking it stores the literal "--" in
        // cellularPolicyValue, so that string, not a blank one, reaches ProxyGroup.
        FormComponents.DropdownSelector(
            label = stringRes(R.string.ef_pg_cellular_policy),
            selected = cellularPolicy,
            options = listOf("--") + allProxyName,
            optionLabel = { "$it ${onPolicyAction(it)}".trim() },
            onSelect = { cellularPolicyValue.value = it }
        )

        // SSID Rules header
        Text(
            text = stringRes(R.string.ef_pg_ssid_rules),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )

        // Add SSID rule
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Typing into the SSID draft calls onEdit on every keystroke, unlike the other text
            // fields, which only write their state.
            OutlinedTextField(
                value = ssidRuleDraft.value,
                onValueChange = {
                    ssidRuleDraft.value = it
                    onEdit()
                },
                modifier = Modifier.weight(1f),
                placeholder = { Text("SSID") },
                singleLine = true,
                colors = editorTextFieldColors()
            )
            // Both checks read the stored states, not the fallback shown in the policy dropdown
            // below. The button is enabled only once the draft and ssidRuleName each hold
            // non-blank text.
            val canAdd = ssidRuleDraft.value.isNotBlank() && ssidRuleName.value.isNotBlank()

            // The new pair is appended as (SSID, policy) to a new list, which replaces the old one
            // so the state change triggers recomposition. No duplicate check is made, so the same
            // pair can be added twice. Only the draft is cleared; the chosen policy stays selected
            // for the next rule.
            TextButton(
                onClick = {
                    ssidRules.value = ssidRules.value + (ssidRuleDraft.value to ssidRuleName.value)
                    ssidRuleDraft.value = ""
                    onEdit()
                },
                enabled = canAdd
            ) {
                Icon(Icons.Default.Add, contentDescription = null)
            }
        }

        // SSID Policy
        val policyValue = ssidRuleName.value.ifBlank {
            // When no policy is stored, the dropdown shows the first proxy name, or an empty
            // string if allProxyName is empty. This fallback is display-only and is not written
            // back to ssidRuleName.
            allProxyName.firstOrNull() ?: ""
        }

        // Selecting here writes ssidRuleName, which the add button pairs with the draft SSID.
        FormComponents.DropdownSelector(
            label = stringRes(R.string.ef_pg_ssid_policy),
            selected = policyValue,
            options = allProxyName,
            optionLabel = { "$it ${onPolicyAction(it)}".trim() },
            onSelect = { ssidRuleName.value = it }
        )

        // The empty-list hint and the rows below are mutually exclusive, because the
        // forEachIndexed that follows draws nothing for an empty list.
        if (ssidRules.value.isEmpty()) {
            Text(
                text = stringRes(R.string.ef_pg_no_ssid_rules),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }

        // Each row's click handlers capture the index from the composition that drew them. After
        // any change, the list state is replaced and the rows are redrawn with fresh indices.
        ssidRules.value.forEachIndexed { index, entry ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The rule is shown through a format string with the SSID as first and the policy
                // as second argument, cut to one line with an ellipsis.
                Text(
                    text = stringRes(R.string.ef_pg_ssid_rule_format, entry.first, entry.second),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Moves the rule back into the input fields for editing
                IconButton(
                    onClick = {
                        ssidRuleDraft.value = entry.first
                        ssidRuleName.value = entry.second
                        ssidRules.value = ssidRules.value.filterIndexed { i, _ -> i != index }
                        onEdit()
                    }
                ) {
                    Icon(Icons.Default.Edit, contentDescription = null)
                }
                // filterIndexed drops only this position, so an identical pair elsewhere in the
                // list is kept.
                IconButton(
                    onClick = {
                        ssidRules.value = ssidRules.value.filterIndexed { i, _ -> i != index }
                        onEdit()
                    }
                ) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                }
            }
        }
    } else {
        // Available policy: only proxies that are not included yet can be picked
        val activePolicy = availablePolicy.value.ifBlank {
            // Like the SSID policy fallback, this default is only displayed. availablePolicy stays
            // blank until the user picks an option.
            allProxyName.firstOrNull() ?: ""
        }

        // Names already in includedPolicies are filtered out of the options. A policy therefore
        // disappears from this list once added and reappears after it is removed below.
        FormComponents.DropdownSelector(
            label = stringRes(R.string.ef_pg_available_policy),
            selected = activePolicy,
            options = allProxyName.filter { it !in includedPolicies.value },
            optionLabel = { "$it ${onPolicyAction(it)}".trim() },
            onSelect = { availablePolicy.value = it }
        )

        // The enabled check repeats the membership test, so a value can never be appended twice
        // even if availablePolicy still holds an included name. After adding, availablePolicy is
        // reset to blank, which disables the button until a new pick is made.
        TextButton(
            onClick = {
                includedPolicies.value = includedPolicies.value + availablePolicy.value
                availablePolicy.value = ""
                onEdit()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = availablePolicy.value.isNotBlank() && availablePolicy.value !in includedPolicies.value
        ) {
            Icon(Icons.Default.Add, contentDescription = null)
        }

        // Included policies order
        Text(
            text = stringRes(R.string.ef_pg_included_policy_order),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )

        if (includedPolicies.value.isEmpty()) {
            Text(
                text = stringRes(R.string.ef_pg_no_included_policies),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }

        // The row order here is the order saved in includedPolicies; the arrow buttons below are
        // the only way to change it.
        includedPolicies.value.forEachIndexed { index, value ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = value,
                        color = MaterialTheme.colorScheme.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )

                    // onPolicyAction is called once per row on each recomposition, and its text
                    // gets a second line only when it is not blank.
                    val description = onPolicyAction(value)
                    if (description.isNotBlank()) {
                        Text(
                            text = description,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }

                // Moving up is disabled on the first row, so index - 1 is never negative.
                IconButton(
                    onClick = {
                        includedPolicies.value = includedPolicies.value.toMutableList().apply {
                            // removeAt returns the element it takes out, and add reinserts it one
                            // slot earlier. For [a, b, c] at index 2: removing c leaves [a, b],
                            // then add(1, c) gives [a, c, b].
                            add(index - 1, removeAt(index))
                        }
                        onEdit()
                    },
                    enabled = index > 0
                ) {
                    Icon(Icons.Default.KeyboardArrowUp, contentDescription = null)
                }
                // Moving down is disabled on the last row, so index + 1 stays within the size of
                // the list after removal.
                IconButton(
                    onClick = {
                        includedPolicies.value = includedPolicies.value.toMutableList().apply {
                            // For [a, b, c] at index 0: removing a leaves [b, c], then add(1, a)
                            // gives [b, a, c].
                            add(index + 1, removeAt(index))
                        }
                        onEdit()
                    },
                    enabled = index < includedPolicies.value.lastIndex
                ) {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = null)
                }
                // Removal also makes the name selectable again in the available-policy dropdown,
                // since that list is filtered against includedPolicies.
                IconButton(
                    onClick = {
                        includedPolicies.value = includedPolicies.value.filterIndexed { i, _ -> i != index }
                        onEdit()
                    }
                ) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                }
            }
        }

        // select: default index, hidden, interrupt existing
        if (groupType.value == "select") {
            // The default index is kept as raw text and passed to ProxyGroup unparsed, unlike the
            // numeric fields of the url-test family.
            FormComponents.LabeledSwitchInput(
                label = stringRes(R.string.ef_pg_default_policy_index),
                value = defaultIndexValue.value,
                onValueChange = { defaultIndexValue.value = it }
            )

            FormComponents.CheckboxRow(
                label = stringRes(R.string.ef_pg_hidden),
                checked = hidden.value,
                onCheckedChange = { hidden.value = it }
            )

            FormComponents.CheckboxRow(
                label = stringRes(R.string.ef_pg_interrupt_existing),
                checked = interruptExisting.value,
                onCheckedChange = { interruptExisting.value = it }
            )
        }

        // relay: note + validation + hidden
        if (groupType.value == "relay") {
            // Relay groups get no extra options beyond this note and the hidden flag.
            Text(
                text = stringRes(R.string.ef_pg_relay_note),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )

            // Validation: relay needs 2+ members
            if (needsTwoMembers) {
                // The error is driven only by the needsTwoMembers flag from the caller. This
                // function does not count members itself, and the flag does not block saving here.
                Text(
                    text = stringRes(R.string.ef_pg_relay_needs_two_members),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp
                )
            }

            FormComponents.CheckboxRow(
                label = stringRes(R.string.ef_pg_hidden),
                checked = hidden.value,
                onCheckedChange = { hidden.value = it }
            )
        }

        // url-test / fallback / load-balance: test URL, interval, timeout + extras
        if (groupType.value in listOf("url-test", "fallback", "load-balance")) {
            // These three fields are shared by url-test, fallback and load-balance. The interval
            // and timeout are parsed to Int only on save.
            FormComponents.LabeledSwitchInput(
                label = stringRes(R.string.ef_pg_test_url_required),
                value = testUrl.value,
                onValueChange = { testUrl.value = it }
            )

            FormComponents.LabeledSwitchInput(
                label = stringRes(R.string.ef_label_interval),
                value = testInterval.value,
                onValueChange = { testInterval.value = it }
            )

            FormComponents.LabeledSwitchInput(
                label = stringRes(R.string.ef_label_timeout),
                value = timeout.value,
                onValueChange = { timeout.value = it }
            )

            // url-test: tolerance
            if (groupType.value == "url-test") {
                // Tolerance is shown only for url-test, but its state is always passed on save.
                FormComponents.LabeledSwitchInput(
                    label = stringRes(R.string.ef_pg_tolerance),
                    value = tolerance.value,
                    onValueChange = { tolerance.value = it }
                )
            }

            // load-balance: strategy
            if (groupType.value == "load-balance") {
                // The strategy is picked from three fixed strings and stored as chosen.
                FormComponents.SelectField(
                    label = stringRes(R.string.ef_pg_strategy),
                    selected = strategy.value,
                    options = listOf("round-robin", "consistent-hashing", "sticky-sessions"),
                    onSelect = { strategy.value = it }
                )
            }

            // Lazy and max-failed-times apply to all three tested types, so they sit outside the
            // per-type checks.
            FormComponents.CheckboxRow(
                label = stringRes(R.string.ef_pg_lazy),
                checked = lazy.value,
                onCheckedChange = { lazy.value = it }
            )

            FormComponents.LabeledSwitchInput(
                label = stringRes(R.string.ef_pg_max_failed_times),
                value = maxFailedTimes.value,
                onValueChange = { maxFailedTimes.value = it }
            )

            // url-test: expected-status, idle-timeout
            if (groupType.value == "url-test") {
                FormComponents.LabeledSwitchInput(
                    label = stringRes(R.string.ef_pg_expected_status),
                    value = expectedStatus.value,
                    onValueChange = { expectedStatus.value = it }
                )

                FormComponents.LabeledSwitchInput(
                    label = stringRes(R.string.ef_pg_idle_timeout),
                    value = idleTimeoutValue.value,
                    onValueChange = { idleTimeoutValue.value = it }
                )
            }

            // The hidden flag is a single state shared by the select, relay and tested-type
            // sections, so toggling it in one type carries over to another.
            FormComponents.CheckboxRow(
                label = stringRes(R.string.ef_pg_hidden),
                checked = hidden.value,
                onCheckedChange = { hidden.value = it }
            )
        }

        // Non-SSID: underlying proxy + filter + exclude-filter
        if (groupType.value != "ssid") {
            // This check is always true here because the enclosing else already excludes ssid.
            // These three fields appear for every non-ssid type.
            FormComponents.LabeledSwitchInput(
                label = stringRes(R.string.ef_pg_underlying_proxy),
                value = underlyingProxyValue.value,
                onValueChange = { underlyingProxyValue.value = it }
            )

            FormComponents.LabeledSwitchInput(
                label = stringRes(R.string.ef_pg_filter),
                value = filterValue.value,
                onValueChange = { filterValue.value = it }
            )

            FormComponents.LabeledSwitchInput(
                label = stringRes(R.string.ef_pg_exclude_filter),
                value = excludeFilterValue.value,
                onValueChange = { excludeFilterValue.value = it }
            )
        }
    }

    // The lambda runs when the card's save action fires. showNew and onDismiss are handed to the
    // card as they are.
    FormComponents.CancelSaveCard(showNew, onDismiss) {
        // The name is trimmed before both the duplicate check and the save, so "Proxy " is
        // compared and stored as "Proxy".
        val trimmedName = name.value.trim()
        // A renamed group must not take the name of another existing group
        if (trimmedName != originalName && trimmedName in existingNames) {
            // The conflicting name itself is stored as the error, and onSubmit is not called. The
            // check uses exact, case-sensitive string equality, and keeping the original name is
            // always allowed.
            formError.value = trimmedName
        } else {
            formError.value = null
            // Every state is copied in regardless of group type. Numeric fields go through
            // toIntOrNull, so blank, non-numeric or out-of-Int-range text such as "", "5s" or
            // "99999999999" becomes null, while "300" becomes 300.
            onSubmit(
                ProxyGroup(
                    enable = enabled,
                    name = trimmedName,
                    type = groupType.value,
                    defaultPolicy = defaultPolicyValue.value,
                    cellularPolicy = cellularPolicyValue.value,
                    ssidRules = ssidRules.value,
                    includedPolicies = includedPolicies.value,
                    hidden = hidden.value,
                    interruptExisting = interruptExisting.value,
                    defaultIndex = defaultIndexValue.value,
                    underlyingProxy = underlyingProxyValue.value,
                    filter = filterValue.value,
                    excludeFilter = excludeFilterValue.value,
                    testUrl = testUrl.value,
                    testInterval = testInterval.value.toIntOrNull(),
                    timeout = timeout.value.toIntOrNull(),
                    tolerance = tolerance.value.toIntOrNull(),
                    strategy = strategy.value,
                    lazy = lazy.value,
                    maxFailedTimes = maxFailedTimes.value.toIntOrNull(),
                    expectedStatus = expectedStatus.value,
                    idleTimeout = idleTimeoutValue.value.toIntOrNull()
                )
            )
        }
    }
}
