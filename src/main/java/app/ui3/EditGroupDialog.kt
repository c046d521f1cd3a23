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

@Composable
fun showEditGroup(
    groupType_origin: String?,
    groupTN: List<String>, groupTN_all: List<String>,
    groupIncludeSubGroup: List<String>, groupIncludeYourself: List<String>,
    onCancel: () -> Unit, onSave: (String) -> Unit
) {
    val actionCB = FormComponents.ActionCallbackLocal.current
    val originalGroup = remember(groupType_origin) {
        groupType_origin?.let {
            // Text that fails to parse gives null instead of throwing during composition.
            runCatching { KLPolicyGroup(it) }.getOrNull()
        }
    }
    // Each field is keyed on groupType_origin, so opening a different group restarts every field
    // from its own initial value.
    val EditGT = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 0)) as MutableState<String>
    val LT = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 2)) as MutableState<String>
    val ST = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 6)) as MutableState<Boolean>
    val LS = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 8)) as MutableState<List<String>>
    val PL = rememberSaveable(groupType_origin, init = { mutableStateOf("") })
    val TFGTW = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 9)) as MutableState<String>
    val TFGTP = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 10)) as MutableState<String>
    val TFGTS = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 11)) as MutableState<String>
    val TFGE = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 12)) as MutableState<String>
    val TFGFI = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 13)) as MutableState<Boolean>
    val EditGPolicy = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 7)) as MutableState<String>
    val GPU = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 14)) as MutableState<String>
    val GPR = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 15)) as MutableState<String>
    val GD = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 16)) as MutableState<Boolean>
    val GC = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 17)) as MutableState<String>
    val GPath = rememberSaveable(groupType_origin) {
        mutableStateOf(groupType_origin?.contains("interrupt-exist-connections=true", ignoreCase = true) == true)
    }
    val GSSID = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 18)) as MutableState<String>
    val GSP = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 19)) as MutableState<String>
    val GSR = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 20)) as MutableState<String>
    val TFGP = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 1)) as MutableState<String>
    val TFSGS = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 3)) as MutableState<String>
    val LBS = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 4)) as MutableState<String>
    val LBA = rememberSaveable(groupType_origin, init = PolicyGroupPropertyProvider(originalGroup, 5)) as MutableState<List<Pair<String, String>>>
    val usesSubnetKeyword = originalGroup?.usesSubnetKeyword ?: false
    // key=value options after the group type whose keys are not in OPTION_KEYS
    val extraAttrs = remember(groupType_origin) {
        if (groupType_origin == null) return@remember emptyList<String>()
        // A line without '=' yields an empty string here instead of the whole line.
        val parts = SurgeConfigUtils.splitTopLevelCommas(
            KLLine.contentStringOf(groupType_origin).substringAfter('=', "")
        )
        val policyNameLowercase = parts.firstOrNull()?.trim()?.lowercase(Locale.ROOT) ?: ""
        // ssid and subnet groups never report extra attributes, whatever options follow the type.
        if (policyNameLowercase == "ssid" || policyNameLowercase == "subnet") return@remember emptyList<String>()
        // The type itself is dropped. An entry is kept only if it has a non-empty key before its
        // first '=' and that key, lowercased, is not in OPTION_KEYS. "=x" and "flag" are both
        // dropped.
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
    val SGD = rememberSaveable(groupType_origin, init = { mutableStateOf("") })
    val PLInput = rememberSaveable(groupType_origin, init = { mutableStateOf("") })
    val existingComment = originalGroup?.comment ?: ""
    val formError = remember { mutableStateOf<String?>(null) }
    // distinct keeps the first occurrence. Names keep the order groupTN, then sub-groups, then the
    // full list, with blank names removed.
    val allProxyNames = (groupTN + groupIncludeSubGroup + groupTN_all).distinct().filterNot { it.isBlank() }
    // Matches "PROXY" in any case, ignoring surrounding whitespace.
    val hasAnyProxies = groupTN_all.any {
        it.trim().equals("PROXY", ignoreCase = true)
    }
    val kindGroup = stringResource(R.string.ef_pg_kind_group)
    val kindGlobal = stringResource(R.string.ef_pg_kind_global_choice)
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
    // The labels are part of the key because their text can change with the locale.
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
    val disableRelay = LT.value == "relay" && LS.value.size < 2 && run {
        val keys = setOf("policy-path","include-all","include-all-proxies","include-all-providers","include-other-group")
        extraAttrs.none { attr -> attr.substringBefore('=', attr).lowercase() in keys }
    }

    fun isEditValid(): Boolean {
        when (LT.value) {
            "select" -> {
                return LS.value.isNotEmpty()
            }
            "url-test", "fallback", "load-balance" -> {}
            "relay" -> {
                // A relay needs at least one member. Below two members, it also needs one of the
                // include or policy-path options.
                return !(LS.value.isEmpty() || disableRelay)
            }
            "ssid" -> {
                if (TFSGS.value.isBlank()) return false
                return LBA.value.isNotEmpty()
            }
            else -> return false
        }
        // Only url-test, fallback and load-balance reach this line. They need at least one member
        // and a non-blank TFGTW. Every other type returns above.
        if (LS.value.isEmpty() || TFGTW.value.isBlank()) return false
        return true
    }

    // Saving also requires a non-blank EditGT, whatever the group type.
    val saveEnabled = EditGT.value.isNotBlank() && isEditValid()

    FormComponents.SectionCard(
        title = if (groupType_origin == null) stringResource(R.string.ef_pg_new) else stringResource(R.string.ef_pg_edit)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { ProxyGroupEditor(
            EditGT, LT, formError, ArrayList(allProxyNames), resolver, TFSGS, LBS, PLInput, PL, actionCB,
            LS, GC, GD, GPath, disableRelay, TFGTW, TFGTP, TFGE, TFGTS, GSSID,
            TFGFI, EditGPolicy, GPU, GPR, TFGP, GSP, GSR, saveEnabled, onCancel, LBA,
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
                    ST.value, existingComment,
                ).toConfigLine())
            }, SGD
        ) }
    }
}

/**
 * The bounds check runs before the order check. fromIndex 5, toIndex 3, size 2 throws
 * IndexOutOfBoundsException. fromIndex 3, toIndex 2, size 5 throws IllegalArgumentException.
 * fromIndex equal to toIndex passes as an empty range.
 */
fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
    }
}
