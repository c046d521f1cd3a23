package app.ui3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.editor.PolicyGroupEditorDraft
import app.editor.SurgeConfigUtils
import app.proxy.editor.FormComponents
import app.proxy.editor.PolicyGroupPropertyProvider
import app.proxy.editor.PolicyMemberKindResolver
import app.proxy.editor.ProxyGroupEditor
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.kLPolicyNameMatchKey
import com.calreza.chute.R
import java.util.Locale

/**
 * Shows the policy group form, either new (groupType_origin is null) or filled from an existing
 * line, and hands the rebuilt config line to onSave. Every form state is keyed on
 * groupType_origin, so opening a different line resets all fields. The rememberSaveable states
 * also survive configuration changes.
 */
@Composable
fun showEditGroup(
    groupType_origin: String?,
    groupTN: List<String>, groupTN_all: List<String>,
    groupIncludeSubGroup: List<String>, groupIncludeYourself: List<String>,
    onCancel: () -> Unit, onSave: (String) -> Unit
) {
    val actionCB = FormComponents.ActionCallbackLocal.current
    // A line that fails to parse gives null, the same as a new group, so the form opens with the
    // provider's seed values instead of throwing.
    val originalGroup = remember(groupType_origin) {
        groupType_origin?.let {
            runCatching { KLPolicyGroup(it) }.getOrNull()
        }
    }
    // Each field is seeded by the property provider with its own selector number. The cast holds
    // only if the provider's init yields a MutableState of the matching type.
    val nameState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 0)) as MutableState<String>
    val groupTypeState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 2)) as MutableState<String>
    val randomSelectionState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 6)) as MutableState<Boolean>
    val includedPoliciesState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 8)) as MutableState<List<String>>
    // The policy-picker text always starts empty, even when editing an existing group.
    val availablePolicyState = rememberSaveable(groupType_origin, init = { mutableStateOf("") })
    val testUrlState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 9)) as MutableState<String>
    val testIntervalState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 10)) as MutableState<String>
    val toleranceState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 11)) as MutableState<String>
    val timeoutState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 12)) as MutableState<String>
    val lazyState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 13)) as MutableState<Boolean>
    val maxFailedTimesState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 7)) as MutableState<String>
    val expectedStatusState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 14)) as MutableState<String>
    val idleTimeoutState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 15)) as MutableState<String>
    val hiddenState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 16)) as MutableState<Boolean>
    val defaultIndexState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 17)) as MutableState<String>
    // Read by a case-insensitive substring search of the raw line rather than from the parsed
    // group, so "interrupt-exist-connections=TRUE" anywhere in the line gives true.
    val interruptExistingState = rememberSaveable(groupType_origin) {
        mutableStateOf(groupType_origin?.contains("interrupt-exist-connections=true", ignoreCase = true) == true)
    }
    val strategyState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 18)) as MutableState<String>
    val filterState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 19)) as MutableState<String>
    val excludeFilterState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 20)) as MutableState<String>
    val underlyingProxyState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 1)) as MutableState<String>
    val defaultPolicyState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 3)) as MutableState<String>
    val cellularPolicyState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 4)) as MutableState<String>
    val ssidRulesState = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 5)) as MutableState<List<Pair<String, String>>>
    // Passed to the editor and false for a new or unparsable group.
    val usesSubnetKeyword = originalGroup?.usesSubnetKeyword ?: false
    // key=value options after the group type whose keys are not in OPTION_KEYS
    val extraAttrs = remember(groupType_origin) {
        // With no '=' after the content, the split input is empty and no extra options result.
        if (groupType_origin == null) return@remember emptyList<String>()
        val parts = SurgeConfigUtils.splitTopLevelCommas(
            KLLine.contentStringOf(groupType_origin).substringAfter('=', "")
        )
        // The first part is the group type. Groups typed ssid or subnet keep no extra options.
        val policyNameLowercase = parts.firstOrNull()?.trim()?.lowercase(Locale.ROOT) ?: ""
        if (policyNameLowercase == "ssid" || policyNameLowercase == "subnet") return@remember emptyList<String>()
        // For "select, A, B, foo=1", the parts after the type are A, B and foo=1. A and B have no
        // '=' and are dropped. foo=1 is kept only if foo is not in optionKeys. An entry starting
        // with '=' is also dropped, because its index is 0.
        parts.drop(1).map { it.trim() }.filter { policyName ->
            val equalSignIndex = policyName.indexOf('=')
            if (equalSignIndex > 0) {
                val keyPart = policyName.substring(startIndex = 0, endIndex = equalSignIndex)
                keyPart.lowercase(Locale.ROOT) !in SurgeConfigUtils.optionKeys
            } else {
                false
            }
        }
    }
    // Scratch text for an ssid rule being typed, cleared whenever groupType_origin changes.
    val ssidRuleDraftState = rememberSaveable(groupType_origin, init = { mutableStateOf("") })
    val ssidRuleNameState = rememberSaveable(groupType_origin, init = { mutableStateOf("") })
    val existingComment = originalGroup?.comment ?: ""
    // Plain remember with no key, so an error message is lost on a configuration change.
    val formError = remember { mutableStateOf<String?>(null) }
    // Concatenation order decides which duplicate survives, since distinct keeps the first
    // occurrence. Blank names are removed.
    val allProxyNames = (groupTN + groupIncludeSubGroup + groupTN_all).distinct().filterNot { it.isBlank() }
    // True when any name in groupTN_all, trimmed, equals PROXY in any letter case. This turns on
    // the resolver's proxy choice.
    val hasAnyProxies = groupTN_all.any {
        it.trim().equals("PROXY", ignoreCase = true)
    }
    val kindGroup = stringResource(R.string.ef_pg_kind_group)
    val kindGlobal = stringResource(R.string.ef_pg_kind_global_choice)
    // The empty key is removed so it can never count as a member match.
    val nodeMatchKeys = remember(groupTN) {
        groupTN.map { name ->
            kLPolicyNameMatchKey(
                name.trim()
            )
        }
            .toHashSet().apply { remove("") }
    }
    val nonNodeMatchKeys = remember(groupIncludeSubGroup, groupIncludeYourself) {
        (groupIncludeSubGroup + groupIncludeYourself).map { name ->
            kLPolicyNameMatchKey(
                name.trim()
            )
        }
            .toHashSet().apply { remove("") }
    }
    // The resolver is rebuilt only when one of its key sets, the proxy flag or a localized label
    // changes.
    val resolver = remember(
        nodeMatchKeys,
        nonNodeMatchKeys,
        hasAnyProxies,
        kindGroup,
        kindGlobal
    ) {
        PolicyMemberKindResolver(
            policyKeys = nodeMatchKeys,
            groupKeys = nonNodeMatchKeys,
            proxyChoiceEnabled = hasAnyProxies,
            groupLabel = kindGroup,
            globalChoiceLabel = kindGlobal
        )
    }

    // a relay with fewer than two members is disabled unless an include or policy-path option supplies them
    val disableRelay = groupTypeState.value == "relay" && includedPoliciesState.value.size < 2 && run {
        val keys = setOf("policy-path","include-all","include-all-proxies","include-all-providers","include-other-group")
        extraAttrs.none { attr -> attr.substringBefore('=', attr).lowercase() in keys }
    }

    // Decides per group type whether the form may be saved. Any type not listed is never valid.
    fun isEditValid(): Boolean {
        when (groupTypeState.value) {
            "select" -> {
                return includedPoliciesState.value.isNotEmpty()
            }
            "url-test", "fallback", "load-balance" -> {}
            "relay" -> {
                // Invalid with no members, or when disableRelay holds, for example one member and
                // no include or policy-path option.
                return !(includedPoliciesState.value.isEmpty() || disableRelay)
            }
            "ssid" -> {
                // An ssid group needs a default policy and at least one ssid rule.
                if (defaultPolicyState.value.isBlank()) return false
                return ssidRulesState.value.isNotEmpty()
            }
            else -> return false
        }
        // Only url-test, fallback and load-balance reach this line. They need at least one member
        // and a non-blank test URL. Every other type returns above.
        if (includedPoliciesState.value.isEmpty() || testUrlState.value.isBlank()) return false
        return true
    }

    // Saving also requires a non-blank name, whatever the group type.
    val saveEnabled = nameState.value.isNotBlank() && isEditValid()

    // The title is chosen only by whether an original line was given.
    FormComponents.SectionCard(
        title = if (groupType_origin == null) stringResource(R.string.ef_pg_new) else stringResource(R.string.ef_pg_edit)
    ) {
        // The editor receives a fresh ArrayList copy of allProxyNames. In the save lambda, null
        // numeric fields become empty strings, and ssid rules become "key=value" lines joined by
        // newlines.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { ProxyGroupEditor(
            nameState, groupTypeState, formError, ArrayList(allProxyNames), resolver, defaultPolicyState, cellularPolicyState, ssidRuleNameState, availablePolicyState, actionCB,
            includedPoliciesState, defaultIndexState, hiddenState, interruptExistingState, disableRelay, testUrlState, testIntervalState, timeoutState, toleranceState, strategyState,
            lazyState, maxFailedTimesState, expectedStatusState, idleTimeoutState, underlyingProxyState, filterState, excludeFilterState, saveEnabled, onCancel, ssidRulesState,
            usesSubnetKeyword, extraAttrs, existingComment, { group ->
                // The submitted group becomes its line through the draft; the options the form
                // has no field for (extraAttrs), the random flag and the comment come from the
                // line as it was. Picking "--" for cellular means none.
                onSave(PolicyGroupEditorDraft(
                    group.name, group.type, group.includedPolicies, group.testUrl, group.testInterval?.toString() ?: "",
                    group.tolerance?.toString() ?: "", group.timeout?.toString() ?: "", group.lazy,
                    group.maxFailedTimes?.toString() ?: "", group.expectedStatus, group.idleTimeout?.toString() ?: "",
                    group.hidden, group.defaultIndex, group.strategy, group.defaultPolicy,
                    group.cellularPolicy.takeUnless { it == "--" }.orEmpty(), group.interruptExisting, group.filter,
                    group.excludeFilter, "", false, "", "", "", "", group.underlyingProxy,
                    group.ssidRules.joinToString("\n") { "${it.first}=${it.second}" }, group.enable, extraAttrs,
                    randomSelectionState.value, existingComment,
                ).toConfigLine())
            }, ssidRuleDraftState
        ) }
    }
}

/**
 * Checks the bounds first, then the order. For size 4, the range 2 to 5 throws
 * IndexOutOfBoundsException and 3 to 1 throws IllegalArgumentException. Equal indexes and toIndex
 * equal to size pass as an empty or tail range. The range 0 to -1 passes the bounds check and
 * fails on the order.
 */
fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
    }
}
