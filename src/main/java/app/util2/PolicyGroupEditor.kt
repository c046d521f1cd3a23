/*
 * Shows a dialog for creating or editing one policy group line, and defines a hook that subclasses
 * use to resolve descriptors. showGroupEditor parses the optional raw line once for each
 * initialRaw and seeds one saveable state per field from it. It then derives the leftover options,
 * the candidate member names, the name-match sets and whether the form may be saved, and passes
 * all of it to ProxyGroupSection inside a FormDialog. Every rememberSaveable field is keyed on
 * initialRaw, so passing a different line resets every field. The read* helpers unwrap a
 * MutableState by casting its value.
 */
package app.util2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import com.CalreZa.KLNEKit.Configurations.LazyConfigValue
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.kLPolicyNameMatchKey
import com.CalreZa.KLNEKit.Utils.ValueSupplier
import com.calreza.chute.R
import descriptors.Descriptor
import descriptors.DescriptorKey
import descriptors.DescriptorResolver
import descriptors.ResolveContext
import app.editor.BodyTypeList
import app.settings.FormComponents
import app.settings.PolicyGroupFieldSupplier
import app.settings.PolicyMemberMapper
import app.settings.ProxyGroupSection
import app.transport.MultiHolder
import java.util.Locale

/**
 * Subclasses supply the two abstract factories, and resolveRoute builds on newInstanceFor.
 */
abstract class PolicyGroupEditor {
    /**
     * Builds a subclass editor for the given class and an already resolved descriptor;
     * resolveRoute calls it after resolving.
     */
    abstract fun newInstanceFor(cls: Class<*>, descriptorType: Descriptor): PolicyGroupEditor

    /**
     * Subclasses return the Descriptor for a class.
     */
    abstract fun loadDescriptor(cls: Class<*>): Descriptor

    /**
     * Resolution must happen first, because the new editor is built from the resolved descriptor.
     * The result bundles that descriptor, the constant 14 and the editor made for the key's raw
     * class.
     */
    open fun resolveRoute(key: DescriptorKey, resolver: DescriptorResolver, context: ResolveContext): MultiHolder {
        val descriptorResolve = resolver.resolve(key, context)
        return MultiHolder(
            descriptorResolve,
            14,
            newInstanceFor(key.rawClass, descriptorResolve)
        )
    }

    companion object {
        /**
         * initialRaw is null for a new group. onSave receives a String and onCancel takes nothing;
         * both are only passed through to ProxyGroupSection.
         */
        @Composable
        @JvmStatic
        fun showGroupEditor(
            initialRaw: String?,
            proxyNames: List<String>,
            groupNames: List<String>,
            ruleSetNames: List<String>,
            subRuleNames: List<String>,
            onCancel: () -> Unit,
            onSave: (String) -> Unit
        ) {
            val formAction = FormComponents.LocalFormAction.current
            // A malformed line yields null instead of throwing. The field suppliers then receive
            // null, just as they do for a new group.
            val kLPolicyGroup = remember(initialRaw) {
                if (initialRaw != null) {
                    runCatching { KLPolicyGroup(initialRaw) }.getOrNull()
                } else {
                    null
                }
            }
            // Each state survives recreation and is rebuilt when initialRaw changes. The integer
            // goes to PolicyGroupFieldSupplier together with the parsed group, and each cast
            // assumes the supplier produces the declared type.
            val nameState = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 0)) as MutableState<String>
            val typeState = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 2)) as MutableState<String>
            val field14State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 14)) as MutableState<String>
            val membersState = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 15)) as MutableState<List<*>>
            // Seeded by ValueSupplier rather than from the parsed group, so its start value does
            // not depend on the line's content. It still resets when initialRaw changes.
            val editorState9 = rememberSaveable(initialRaw, init = ValueSupplier(9)) as MutableState<String>
            val testUrlState = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 16)) as MutableState<String>
            val field18State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 18)) as MutableState<String>
            val field19State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 19)) as MutableState<String>
            val field20State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 20)) as MutableState<String>
            val field21State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 21)) as MutableState<String>
            val field11State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 11)) as MutableState<String>
            val field17State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 17)) as MutableState<String>
            val field22State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 22)) as MutableState<String>
            val field23State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 23)) as MutableState<String>
            val field24State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 24)) as MutableState<String>
            // Built from the raw string itself, not the parsed group, so it can hold a value even
            // when parsing failed.
            val rawOptionState = rememberSaveable(initialRaw, init = LazyConfigValue(initialRaw, 10)) as MutableState<String>
            val field25State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 25)) as MutableState<String>
            val field26State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 26)) as MutableState<String>
            val field27State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 27)) as MutableState<String>
            val field1State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 1)) as MutableState<String>
            val field3State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 3)) as MutableState<String>
            // Stored as a Boolean. Together with the two member-source states below, it feeds
            // hasImplicitMembers.
            val includeAllState = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 4)) as MutableState<Boolean>
            val memberSourceState = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 5)) as MutableState<String>
            val field6State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 6)) as MutableState<String>
            val secondMemberSourceState = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 7)) as MutableState<String>
            val field8State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 8)) as MutableState<String>
            val field9State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 9)) as MutableState<String>
            val ssidDefaultState = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 10)) as MutableState<String>
            val field12State = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 12)) as MutableState<String>
            // For an ssid group, saving requires this list to be non-empty.
            val ssidRulesState = rememberSaveable(initialRaw, init = PolicyGroupFieldSupplier(kLPolicyGroup, 13)) as MutableState<List<*>>
            // Extra key=value options of the raw line that have no dedicated field
            val extraOptions = remember(initialRaw) {
                if (initialRaw != null) {
                    // Takes the line's content and keeps everything after the first '=', or an
                    // empty string when there is none. The first item is treated as the group
                    // kind.
                    val parts = BodyTypeList.splitItems(KLLine.contentStringOf(initialRaw).substringAfter('=', ""))
                    val kind = parts.firstOrNull()?.trim()?.lowercase(Locale.ROOT) ?: ""
                    // The kind is compared after trimming and lowercasing, so "SSID" also yields
                    // no extra options.
                    if (kind != "ssid" && kind != "subnet") {
                        parts.drop(1).map { it.trim() }.filter { option ->
                            val separator = option.indexOf('=')
                            // An option survives only if it has a key before '=' and that key,
                            // lowercased, is not known. For example, "foo=1" is kept, while "A"
                            // (index -1) and "=x" (index 0) are dropped.
                            separator > 0 && option.substring(0, separator).lowercase(Locale.ROOT) !in BodyTypeList.knownOptionKeys
                        }
                    } else {
                        emptyList()
                    }
                } else {
                    emptyList()
                }
            }
            // Like editorState9, these two start from ValueSupplier, independent of the parsed
            // group.
            val editorState7 = rememberSaveable(initialRaw, init = ValueSupplier(7)) as MutableState<String>
            val editorState8 = rememberSaveable(initialRaw, init = ValueSupplier(8)) as MutableState<String>
            // Empty for a new group and for a line that failed to parse.
            val comment = kLPolicyGroup?.comment ?: ""
            // Sub-rule names are not included. distinct keeps the first exact occurrence, so "A"
            // and " A" both remain. For example, proxies [A, " "], rule sets [A] and groups [B]
            // become [A, " ", B], and then [A, B] once blanks are removed.
            val raw = (proxyNames + ruleSetNames + groupNames).distinct()
            val availableNames = ArrayList<String>()
            for (element in raw) {
                if (!element.isBlank()) {
                    availableNames.add(element)
                }
            }
            // Matches after trimming and ignoring case, so " proxy " counts.
            val hasProxyGroup = groupNames.any { it.trim().equals("PROXY", ignoreCase = true) }
            val groupKindLabel = stringResource(R.string.ef_pg_kind_group)
            val globalChoiceLabel = stringResource(R.string.ef_pg_kind_global_choice)
            // Recomputed only when proxyNames changes. The empty key is removed afterwards, so a
            // blank name never produces an entry.
            val set = remember(proxyNames) {
                val hashSet = HashSet<String>()
                for (name in proxyNames) {
                    hashSet.add(kLPolicyNameMatchKey(name.trim()))
                }
                hashSet.remove("")
                hashSet
            }
            // Same construction as set, over rule-set and sub-rule names combined and keyed on
            // both lists.
            val set2 = remember(ruleSetNames, subRuleNames) {
                val hashSet2 = HashSet<String>()
                for (name in ruleSetNames + subRuleNames) {
                    hashSet2.add(kLPolicyNameMatchKey(name.trim()))
                }
                hashSet2.remove("")
                hashSet2
            }
            // Rebuilt on every recomposition from the two sets, the PROXY flag and the two
            // resolved labels.
            val memberMapper = PolicyMemberMapper(set, set2, hasProxyGroup, groupKindLabel, globalChoiceLabel)
            // Members may also come from the include-all flag, member sources or extra options
            val hasImplicitMembers = includeAllState.value ||
                !memberSourceState.value.isBlank() ||
                !secondMemberSourceState.value.isBlank() ||
                extraOptions.any {
                    // Option keys are lowercased before lookup, so "Include-All=true" also counts
                    // as an implicit member source.
                    it.substringBefore('=').lowercase(Locale.ROOT) in setOf(
                        "policy-path",
                        "include-all",
                        "include-all-proxies",
                        "include-all-providers",
                        "include-other-group"
                    )
                }
            // A relay needs at least two explicit members unless they come from elsewhere
            val isShortRelay = typeState.value == "relay" && membersState.value.size < 2 && !hasImplicitMembers
            // The type must match exactly, and any other type can never be saved. For example,
            // url-test with members [A] and a blank test URL gives false. A relay with one member
            // and includeAll on gives true, because isShortRelay is then false.
            val canSave = !nameState.value.isBlank() && when (typeState.value) {
                "url-test", "fallback", "load-balance" ->
                    (membersState.value.isNotEmpty() || hasImplicitMembers) && !testUrlState.value.isBlank()
                "select" -> membersState.value.isNotEmpty() || hasImplicitMembers
                "ssid" -> !ssidDefaultState.value.isBlank() && ssidRulesState.value.isNotEmpty()
                "relay" -> (membersState.value.isNotEmpty() || hasImplicitMembers) && !isShortRelay
                else -> false
            }
            // Chosen only by whether initialRaw is null, so a line that failed to parse still gets
            // the edit title.
            val title = stringResource(if (initialRaw == null) R.string.ef_pg_new else R.string.ef_pg_edit)
            // The states go in as MutableState objects, so edits made inside the section update
            // the same values that canSave reads on the next recomposition.
            FormComponents.FormDialog(title) {
                ProxyGroupSection(
                    nameState, typeState, field14State, availableNames, memberMapper, ssidDefaultState, field12State,
                    field9State, editorState8, editorState9, formAction, membersState, hasImplicitMembers,
                    includeAllState, memberSourceState, field6State, secondMemberSourceState, field8State,
                    field24State, field23State, rawOptionState, isShortRelay, testUrlState, field18State,
                    field20State, field19State, field25State, field21State, field11State, field17State,
                    field22State, field3State, field26State, field27State, field1State, canSave, onCancel,
                    ssidRulesState, extraOptions, comment, onSave, editorState7
                )
            }
        }

        /**
         * Unchecked cast: a non-Boolean or null value makes it throw.
         */
        @JvmStatic
        fun readEnabled(state: MutableState<*>): Boolean = state.value as Boolean

        /**
         * Each String reader below performs the same cast. Only the state the caller passes
         * decides which field is read.
         */
        @JvmStatic
        fun readName(state: MutableState<*>): String = state.value as String

        @JvmStatic
        fun readKind(state: MutableState<*>): String = state.value as String

        @JvmStatic
        fun readPattern(state: MutableState<*>): String = state.value as String

        @JvmStatic
        fun readFilter(state: MutableState<*>): String = state.value as String

        @JvmStatic
        fun readUrl(state: MutableState<*>): String = state.value as String

        /**
         * A null or non-String value throws, as in every reader here.
         */
        @JvmStatic
        fun readTestUrl(state: MutableState<*>): String = state.value as String

        @JvmStatic
        fun readInterval(state: MutableState<*>): String = state.value as String

        @JvmStatic
        fun readTolerance(state: MutableState<*>): String = state.value as String

        @JvmStatic
        fun readSsid(state: MutableState<*>): String = state.value as String

        @JvmStatic
        fun readMatch(state: MutableState<*>): String = state.value as String

        /**
         * The function name only labels the call site; nothing here checks which state was passed.
         */
        @JvmStatic
        fun readTimeout(state: MutableState<*>): String = state.value as String

        @JvmStatic
        fun readPolicy(state: MutableState<*>): String = state.value as String

        @JvmStatic
        fun readProvider(state: MutableState<*>): String = state.value as String

        @JvmStatic
        fun readRegex(state: MutableState<*>): String = state.value as String

        @JvmStatic
        fun readTarget(state: MutableState<*>): String = state.value as String

        @JvmStatic
        fun readLabel(state: MutableState<*>): String = state.value as String

        @JvmStatic
        fun readNote(state: MutableState<*>): String = state.value as String

        @JvmStatic
        fun readHost(state: MutableState<*>): String = state.value as String

        @JvmStatic
        fun readPort(state: MutableState<*>): String = state.value as String

        @JvmStatic
        fun readPath(state: MutableState<*>): String = state.value as String

        /**
         * Same String cast as the other readers.
         */
        @JvmStatic
        fun readValue(state: MutableState<*>): String = state.value as String
    }
}
