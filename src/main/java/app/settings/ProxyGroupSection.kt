/*
 * Renders the editable card for one proxy group and builds the callback that saves it. Every value
 * lives in a state holder passed to the constructor. The render reads each holder for display and
 * gives each control a setter or action object that captures the same holder, so edits land where
 * the next render reads them. The type in groupTypeState picks the branch. "ssid" shows a default
 * policy, a cellular policy, a subnet switch and an SSID rule list. Every other type shows a
 * member picker, an ordered member list and options gated by type. Both branches end with one save
 * action built from all the holders, passed with the expand flag to FormComponents.formActions;
 * invoke adapts untyped arguments to renderSection.
 */
package app.settings

import androidx.compose.foundation.layout.LayoutWeightElement

import app.util2.PolicyGroupEditor

import app.util2.a7_2
import app.util2.z9_2

import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.MultiStateAction
import com.CalreZa.KLNEKit.AdapterSocket.UDP.RuleEditAction
import com.CalreZa.KLNEKit.Configurations.CallbackStateSetter
import com.CalreZa.KLNEKit.Tunnel.ListStateAction
import com.calreza.chute.R

import r0.t5_2
import r0.x5_2

/**
 * Content of the proxy group editor card. Shows the SSID rule editor for "ssid" groups and the
 * member list plus type specific options for every other group type.
 */
class ProxyGroupSection(
    @JvmField val nameState: u0.v0_2<String>,
    @JvmField val groupTypeState: u0.v0_2<String>,
    @JvmField val randomState: u0.v0_2<Boolean>,
    @JvmField val tags: ArrayList<String>,
    @JvmField val validator: ci.c_2<String, String>,
    @JvmField val defaultPolicyState: u0.v0_2<String>,
    @JvmField val cellularPolicyState: u0.v0_2<String>,
    @JvmField val subnetKeywordState: u0.v0_2<Boolean>,
    @JvmField val ssidPolicyState: u0.v0_2<String>,
    @JvmField val availablePolicyState: u0.v0_2<String>,
    @JvmField val onPoliciesChange: ci.a_2<Any?>,
    @JvmField val includedPoliciesState: u0.v0_2<List<String>>,
    @JvmField val dynamic: Boolean,
    @JvmField val includeAllState: u0.v0_2<Boolean>,
    @JvmField val policyPathState: u0.v0_2<String>,
    @JvmField val intervalSecondsState: u0.v0_2<String>,
    @JvmField val includeOtherGroupsState: u0.v0_2<String>,
    @JvmField val externalModifierState: u0.v0_2<String>,
    @JvmField val defaultPolicyIndexState: u0.v0_2<String>,
    @JvmField val hiddenState: u0.v0_2<Boolean>,
    @JvmField val interruptExistingState: u0.v0_2<Boolean>,
    @JvmField val relayNeedsTwoMembers: Boolean,
    @JvmField val testUrlState: u0.v0_2<String>,
    @JvmField val testIntervalState: u0.v0_2<String>,
    @JvmField val timeoutState: u0.v0_2<String>,
    @JvmField val toleranceState: u0.v0_2<String>,
    @JvmField val strategyState: u0.v0_2<String>,
    @JvmField val lazyState: u0.v0_2<Boolean>,
    @JvmField val maxFailedTimesState: u0.v0_2<String>,
    @JvmField val expectedStatusState: u0.v0_2<String>,
    @JvmField val idleTimeoutState: u0.v0_2<String>,
    @JvmField val underlyingProxyState: u0.v0_2<String>,
    @JvmField val filterState: u0.v0_2<String>,
    @JvmField val excludeFilterState: u0.v0_2<String>,
    @JvmField val excludeTypeState: u0.v0_2<String>,
    @JvmField val expanded: Boolean,
    @JvmField val onExpandChange: ci.a_2<Any?>,
    @JvmField val ssidRulesState: u0.v0_2<List<nh.i<String, String>>>,
    @JvmField val existingGroups: List<Any?>,
    @JvmField val editingName: String,
    @JvmField val onSave: ci.c_2<Any?, Any?>,
    @JvmField val ssidNameState: u0.v0_2<String>
) : ci.f_2<Any?, Any?, Any?, Any?> {

    // Draws the whole card into sectionScope, with changed carrying flags from the caller. Every
    // callback below follows one pattern between composer.Z with a fixed key and composer.s. The
    // object from composer.N() is reused unless a composer.f or composer.d check on one of its
    // captured inputs returns true, or it is identical to `empty`. In that case a new object is
    // built and passed to composer.k0, and the control is then drawn with whichever object
    // resulted.
    fun renderSection(sectionScope: z.s_2, composer: u0.p_2, changed: Int) {
        // dirty starts as the caller's flags and may gain bits here. The early-exit test and the
        // save action's rebuild test both read it.
        var dirty = changed
        // The method checks sectionScope itself only when the caller left the bits worth 2 and 4
        // clear. It adds 4 when composer.f(sectionScope) is true and 2 otherwise. Example: changed
        // = 0 with f returning false gives dirty = 2. Changed = 4 already has a bit in mask 6, so
        // it stays 4 and no check runs.
        if ((dirty and 6) == 0) {
            dirty = dirty or if (composer.f(sectionScope)) 4 else 2
        }
        // The early exit needs dirty and 0x13 to equal exactly 18, and composer.C() to be true.
        // Then composer.T() runs and nothing below executes, so no control and no save action is
        // rebuilt. Example: dirty = 18 passes the mask test, while dirty = 2 yields 2 and dirty =
        // 19 yields 19, so both of those draw the full card.
        if ((dirty and 0x13) == 18 && composer.C()) {
            composer.T()
            return
        }
        // Every value fetched from composer.N() is compared by identity with this marker. A match
        // forces a fresh callback even when no input check fired, which covers the first render.
        val empty = u0.l_2.a
        // This base modifier is the start for the SSID input row, the rule rows, the add-policy
        // button and each member row.
        val modifier = g1.o_2.a

        val nameLabel = b9.r_2.b(R.string.ef_label_name_required, composer)
        // The displayed name goes through PolicyGroupEditor.readName rather than nameState.value
        // directly. The setter below still writes into nameState itself.
        val name = PolicyGroupEditor.readName(nameState)
        composer.Z(360912047)
        val nameChanged = composer.f(nameState)
        var onNameChange = composer.N()
        // The name setter is rebuilt only when the nameState check fires or nothing usable was
        // stored. Otherwise the previous FieldSetter instance is handed to the text field again.
        if (nameChanged || onNameChange === empty) {
            onNameChange = FieldSetter(nameState, 17)
            composer.k0(onNameChange)
        }
        composer.s()
        FormComponents.textField(nameLabel, name, false, null, 0, onNameChange as ci.c_2<*, *>, composer, 0, 28)

        val groupTypeLabel = b9.r_2.b(R.string.ef_pg_group_type, composer)
        val groupType = PolicyGroupEditor.readGroupType(groupTypeState)
        // These six group types are offered in this order. Every later type test in this method
        // compares against these exact strings, so a new type added here gets no type-specific
        // options until those comparisons also include it.
        val groupTypes = oh.n_2.h(arrayOf("select", "url-test", "fallback", "load-balance", "ssid", "relay"))
        composer.Z(360917182)
        // The type setter captures randomState as well as groupTypeState. Both holders are checked
        // before the stored setter is reused, so a new randomState holder also yields a new
        // TwoStateSetter.
        val groupTypeChanged = composer.f(groupTypeState) or composer.f(randomState)
        var onGroupTypeChange = composer.N()
        if (groupTypeChanged || onGroupTypeChange === empty) {
            onGroupTypeChange = TwoStateSetter(groupTypeState, randomState, 4)
            composer.k0(onGroupTypeChange)
        }
        composer.s()
        // The dropdown shows groupType as read through PolicyGroupEditor.readGroupType, and its
        // choices are limited to the six listed types.
        FormComponents.dropdownField(groupTypeLabel, groupType, groupTypes, null, onGroupTypeChange as ci.c_2<*, *>, composer, 384, 8)

        // groupTypeState is read again here rather than reusing groupType. The branch follows the
        // holder's current value as seen through readGroupType.
        val ssidGroupType = PolicyGroupEditor.readGroupType(groupTypeState) == "ssid"
        if (ssidGroupType) {
            composer.Z(-1696285972)
            val defaultPolicyLabel = b9.r_2.b(R.string.ef_pg_default_policy_required, composer)
            // In the SSID branch the default policy is picked from tags, with validator passed
            // through to the picker. The value shown is whatever readDefaultPolicy returns for the
            // holder.
            val defaultPolicy = PolicyGroupEditor.readDefaultPolicy(defaultPolicyState)
            composer.Z(360924024)
            val defaultPolicyChanged = composer.f(defaultPolicyState)
            var onDefaultPolicyChange = composer.N()
            if (defaultPolicyChanged || onDefaultPolicyChange === empty) {
                onDefaultPolicyChange = FieldUpdater(defaultPolicyState, 0)
                composer.k0(onDefaultPolicyChange)
            }
            composer.s()
            FormComponents.policyPicker(defaultPolicyLabel, defaultPolicy, tags, validator, onDefaultPolicyChange as ci.c_2<*, *>, composer, 0)

            val cellularPolicyLabel = b9.r_2.b(R.string.ef_pg_cellular_policy, composer)
            var cellularPolicyValue = PolicyGroupEditor.readCellularPolicy(cellularPolicyState)
            // When ki.n_2.O reports true for the stored cellular policy, the picker shows "--"
            // instead. That matches the extra first option built on the next step, so an unset
            // value still shows a valid choice.
            if (ki.n_2.O(cellularPolicyValue)) {
                cellularPolicyValue = "--"
            }
            // The option list is built by oh.m_2.Y from a one-element "--" list and tags. The "--"
            // display value used for an unset cellular policy is therefore present among the
            // choices.
            val cellularOptions = oh.m_2.Y(z9_2.d("--"), tags)
            composer.Z(360929581)
            val cellularPolicyChanged = composer.f(cellularPolicyState)
            var onCellularPolicyChange = composer.N()
            if (cellularPolicyChanged || onCellularPolicyChange === empty) {
                onCellularPolicyChange = FieldUpdater(cellularPolicyState, 10)
                composer.k0(onCellularPolicyChange)
            }
            composer.s()
            FormComponents.policyPicker(cellularPolicyLabel, cellularPolicyValue, cellularOptions, validator, onCellularPolicyChange as ci.c_2<*, *>, composer, 0)

            val subnetKeywordLabel = b9.r_2.b(R.string.ef_pg_subnet_keyword, composer)
            // The subnet switch reads subnetKeywordState.value directly, with no PolicyGroupEditor
            // reader in between.
            val subnetKeyword = subnetKeywordState.value
            composer.Z(360934780)
            val subnetKeywordChanged = composer.f(subnetKeywordState)
            var onSubnetKeywordChange = composer.N()
            if (subnetKeywordChanged || onSubnetKeywordChange === empty) {
                onSubnetKeywordChange = FieldUpdater(subnetKeywordState, 11)
                composer.k0(onSubnetKeywordChange)
            }
            composer.s()
            FormComponents.switchRow(subnetKeywordLabel, subnetKeyword, false, false, onSubnetKeywordChange as ci.c_2<*, *>, composer, 0, 12)

            val ssidRulesLabel = b9.r_2.b(R.string.ef_pg_ssid_rules, composer)
            val colorsLocal = r0.b1_2.a
            // The rule-list heading uses colour a() from the object composer.j returns for
            // r0.b1_2.a, at size a7_2.f(13). The member-order heading and the dynamic-members
            // heading repeat the same values.
            val titleColor = (composer.j(colorsLocal) as r0.z0_2).a()
            val titleSize = a7_2.f(13)
            x5_2.b(ssidRulesLabel, null, titleColor, titleSize, xc.a_2.b(), null, 0L, null, 0L, 0, false, 0, 0, null, composer, 199680, 0, 131026)

            // Row holding the SSID name field and the add-rule button
            val inputRowPolicy = z.d1_2.a(z.k_2.g(8), g1.c_2.l, composer, 54)
            // The SSID input row is emitted by hand. A key hash and the locals are read,
            // composer.B() chooses between composer.k(inputRowFactory) and composer.n0(), and then
            // the measure policy, locals and modifier are passed through u0.b_2.z with the e2.j
            // setters. composer.r() follows the add button. The rule rows, member rows and member
            // text columns repeat this sequence.
            val inputRowKeyHash = u0.b_2.r(composer)
            val inputRowLocals = composer.x()
            val inputRowModifier = g1.a_2.c(modifier, composer)
            val inputRowFactory = e2.j.a()
            composer.d0()
            if (composer.B()) {
                composer.k(inputRowFactory)
            } else {
                composer.n0()
            }
            u0.b_2.z(e2.j.c(), inputRowPolicy, composer)
            u0.b_2.z(e2.j.e(), inputRowLocals, composer)
            val inputRowSetKeyHash = e2.j.b()
            // The key-hash step runs on the first pass and whenever the value from composer.N()
            // differs from inputRowKeyHash.
            if (composer.B() || composer.N() != inputRowKeyHash) {
                q.f0_2.v(inputRowKeyHash, composer, inputRowKeyHash, inputRowSetKeyHash)
            }
            u0.b_2.z(e2.j.d(), inputRowModifier, composer)
            val ssidName = ssidNameState.value
            val weight = 1.0
            if (!(weight > 0.0)) {
                a0.a_2.a("invalid weight; must be greater than zero")
            }
            // Weight 1 with fill true lets the SSID name field take the width left over after the
            // add-rule button.
            val nameFieldModifier = LayoutWeightElement(1.0f, true)
            val fieldColors: t5_2 = b9.x_2.e(composer)
            composer.Z(-213979228)
            // The SSID name setter captures onPoliciesChange as well as ssidNameState. A new
            // instance of either one produces a new CallbackStateSetter.
            val ssidNameChanged = composer.f(onPoliciesChange) or composer.f(ssidNameState)
            var onSsidNameChange = composer.N()
            if (ssidNameChanged || onSsidNameChange === empty) {
                onSsidNameChange = CallbackStateSetter(onPoliciesChange, 6, ssidNameState)
                composer.k0(onSsidNameChange)
            }
            composer.s()
            r0.j3_2.a(ssidName, onSsidNameChange as ci.c_2<*, *>, nameFieldModifier, false, null, LabelSingletons.ssidNameLabel, null, null, null, false, null, null, null, true, 0, 0,
                    null, fieldColors, composer, 1572864, 12582912, 4063160)
            // Adding a rule needs both the typed SSID name and the stored SSID policy to pass
            // ki.n_2.O as false. The test reads ssidPolicyState itself, not the fallback shown in
            // the picker. Example: name "Home" with ssidPolicyState "" keeps the button disabled
            // even while the picker displays a value taken from tags.
            val canAddRule = !ki.n_2.O(ssidNameState.value) && !ki.n_2.O(ssidPolicyState.value)
            composer.Z(-213964098)
            val addRuleChanged = composer.f(onPoliciesChange) or composer.f(ssidNameState) or composer.f(ssidPolicyState) or composer.f(ssidRulesState)
            var onAddRule = composer.N()
            if (addRuleChanged || onAddRule === empty) {
                // The add-rule action captures the callback, both input holders and the rule list
                // holder. All four are checked, so it is rebuilt whenever any of them is a new
                // instance.
                onAddRule = MultiStateAction(onPoliciesChange, ssidNameState, ssidPolicyState, ssidRulesState, 9)
                composer.k0(onAddRule)
            }
            composer.s()
            r0.t3_2.b(onAddRule as ci.a_2<*>, null, canAddRule, null, null, null, null, null, LabelSingletons.addRuleLabel, composer, 805306368, 506)
            composer.r()

            val ssidPolicyLabel = b9.r_2.b(R.string.ef_pg_ssid_policy, composer)
            var ssidPolicyValue = ssidPolicyState.value
            if (ki.n_2.O(ssidPolicyValue)) {
                // A blank SSID policy displays the value oh.m_2.L(tags) gives, or "" when that is
                // null. An empty tags list therefore shows an empty picker value.
                ssidPolicyValue = oh.m_2.L(tags) ?: ""
            }
            composer.Z(360980405)
            val ssidPolicyChanged = composer.f(ssidPolicyState)
            var onSsidPolicyChange = composer.N()
            if (ssidPolicyChanged || onSsidPolicyChange === empty) {
                onSsidPolicyChange = FieldUpdater(ssidPolicyState, 12)
                composer.k0(onSsidPolicyChange)
            }
            composer.s()
            FormComponents.policyPicker(ssidPolicyLabel, ssidPolicyValue, tags, validator, onSsidPolicyChange as ci.c_2<*, *>, composer, 0)

            composer.Z(360981587)
            // The "no SSID rules" hint appears only while the rule list is empty. It uses colour
            // b() at size 12, unlike the heading above.
            if (ssidRulesState.value.isEmpty()) {
                x5_2.b(b9.r_2.b(R.string.ef_pg_no_ssid_rules, composer), null, (composer.j(colorsLocal) as r0.z0_2).b(),
                        a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058)
            }
            composer.s()

            // Rules are drawn in list order. Each row gets the index it sits at, and that index is
            // captured by the edit and delete actions for the row.
            val ruleIterator = ssidRulesState.value.iterator()
            var index = 0
            while (ruleIterator.hasNext()) {
                val rule = ruleIterator.next()
                val nextIndex = index + 1
                if (index < 0) {
                    oh.n_2.m()
                    throw NullPointerException()
                }
                // Row per rule: rule text, edit button and delete button
                val ruleRowPolicy = z.d1_2.a(z.k_2.g(6), g1.c_2.l, composer, 54)
                val ruleRowKeyHash = u0.b_2.r(composer)
                val ruleRowLocals = composer.x()
                val ruleRowModifier = g1.a_2.c(modifier, composer)
                val ruleRowFactory = e2.j.a()
                composer.d0()
                if (composer.B()) {
                    composer.k(ruleRowFactory)
                } else {
                    composer.n0()
                }
                u0.b_2.z(e2.j.c(), ruleRowPolicy, composer)
                u0.b_2.z(e2.j.e(), ruleRowLocals, composer)
                val ruleRowSetKeyHash = e2.j.b()
                if (composer.B() || composer.N() != ruleRowKeyHash) {
                    q.f0_2.v(ruleRowKeyHash, composer, ruleRowKeyHash, ruleRowSetKeyHash)
                }
                u0.b_2.z(e2.j.d(), ruleRowModifier, composer)
                // rule.a and rule.b fill the format string's arguments in that order.
                val ruleText = b9.r_2.c(R.string.ef_pg_ssid_rule_format, arrayOf<Any?>(rule.a, rule.b), composer)
                val ruleColor = (composer.j(r0.b1_2.a) as r0.z0_2).a()
                if (!(weight > 0.0)) {
                    a0.a_2.a("invalid weight; must be greater than zero")
                }
                // The rule text takes the remaining row width with weight 1 and fill. It passes 2
                // and 1 where the member name and description also pass 2 and 1.
                x5_2.b(ruleText, LayoutWeightElement(1.0f, true), ruleColor, 0L, null, null, 0L, null, 0L, 2, false, 1, 0, null,
                        composer, 0, 3120, 120824)
                composer.Z(-1862694538)
                // The edit callback depends on the rule object, its index and every holder it
                // captures. After a deletion shifts the list, a row whose rule or index changed
                // gets a fresh RuleEditAction instead of one built for its old position.
                val editRuleChanged = composer.f(onPoliciesChange) or composer.f(ssidNameState) or composer.f(rule) or
                        composer.f(ssidPolicyState) or composer.f(ssidRulesState) or composer.d(index)
                var onEditRule = composer.N()
                if (editRuleChanged || onEditRule === empty) {
                    onEditRule = RuleEditAction(onPoliciesChange, rule, ssidNameState, ssidPolicyState, ssidRulesState, index)
                    composer.k0(onEditRule)
                }
                composer.s()
                r0.t3_2.i(onEditRule as ci.a_2<*>, null, false, null, null, null, LabelSingletons.editIcon, composer, 805306368, 510)
                composer.Z(-1862683785)
                // The delete callback holds only the index, not the rule. Checking index with
                // composer.d is therefore what keeps it tied to the row it is drawn on once
                // earlier rows are removed.
                val deleteRuleChanged = composer.f(onPoliciesChange) or composer.f(ssidRulesState) or composer.d(index)
                var onDeleteRule = composer.N()
                if (deleteRuleChanged || onDeleteRule === empty) {
                    onDeleteRule = ListItemRemover(onPoliciesChange, ssidRulesState, index, 1)
                    composer.k0(onDeleteRule)
                }
                composer.s()
                r0.t3_2.i(onDeleteRule as ci.a_2<*>, null, false, null, null, null, LabelSingletons.deleteIcon, composer, 805306368, 510)
                composer.r()
                index = nextIndex
            }
            composer.s()
        } else {
            // The else branch covers every type other than "ssid". It starts with picking policies
            // to add to the group's member list.
            composer.Z(-1693043434)
            val availablePolicyLabel = b9.r_2.b(R.string.ef_pg_available_policy, composer)
            // As in the SSID branch, a blank stored value displays the oh.m_2.L(tags) fallback, or
            // "". The add button below still checks the stored value.
            var availablePolicyValue = availablePolicyState.value
            if (ki.n_2.O(availablePolicyValue)) {
                availablePolicyValue = oh.m_2.L(tags) ?: ""
            }
            // Only policies that are not yet included can be added
            val availableOptions = ArrayList<String>()
            // The picker offers only tags not yet in the included list, kept in tags order.
            // Example: tags [A, B, C] with included [B] offers [A, C]. With every tag included,
            // the options are empty.
            val size = tags.size
            var tagIndex = 0
            while (tagIndex < size) {
                val tag = tags[tagIndex]
                tagIndex++
                if (!includedPoliciesState.value.contains(tag)) {
                    availableOptions.add(tag)
                }
            }
            composer.Z(361031258)
            val availablePolicyChanged = composer.f(availablePolicyState)
            var onAvailablePolicyChange = composer.N()
            if (availablePolicyChanged || onAvailablePolicyChange === empty) {
                onAvailablePolicyChange = FieldSetter(availablePolicyState, 27)
                composer.k0(onAvailablePolicyChange)
            }
            composer.s()
            FormComponents.policyPicker(availablePolicyLabel, availablePolicyValue, availableOptions, validator, onAvailablePolicyChange as ci.c_2<*, *>, composer, 0)

            val addButtonModifier = androidx.compose.foundation.layout.d.d(modifier)
            // Adding a policy is enabled only when the stored available policy passes ki.n_2.O as
            // false and is not already included. Example: stored "B" with included [B] disables
            // the button, so the list cannot gain a duplicate through it.
            val canAddPolicy = !ki.n_2.O(availablePolicyState.value) && !includedPoliciesState.value.contains(availablePolicyState.value)
            composer.Z(361039082)
            val addPolicyChanged = composer.f(onPoliciesChange) or composer.f(includedPoliciesState) or composer.f(availablePolicyState)
            var onAddPolicy = composer.N()
            if (addPolicyChanged || onAddPolicy === empty) {
                // The add action captures the member list holder and the available-policy holder,
                // plus onPoliciesChange. Each of the three is checked before reuse.
                onAddPolicy = ListStateAction(onPoliciesChange, includedPoliciesState, availablePolicyState, 1)
                composer.k0(onAddPolicy)
            }
            composer.s()
            r0.t3_2.b(onAddPolicy as ci.a_2<*>, addButtonModifier, canAddPolicy, null, null, null, null, null, LabelSingletons.addPolicyLabel, composer, 805306416, 504)

            val includedOrderLabel = b9.r_2.b(R.string.ef_pg_included_policy_order, composer)
            val colorsLocal = r0.b1_2.a
            val titleColor = (composer.j(colorsLocal) as r0.z0_2).a()
            val titleSize = a7_2.f(13)
            x5_2.b(includedOrderLabel, null, titleColor, titleSize, xc.a_2.b(), null, 0L, null, 0L, 0, false, 0, 0, null, composer, 199680, 0, 131026)
            composer.Z(361054247)
            if (includedPoliciesState.value.isEmpty()) {
                // With an empty member list, the hint depends on the dynamic flag. When dynamic is
                // true it shows the dynamic-members text, and otherwise the "no included policies"
                // text.
                x5_2.b(b9.r_2.b(if (dynamic) R.string.ef_pg_dynamic_members
                        else R.string.ef_pg_no_included_policies, composer), null, (composer.j(colorsLocal) as r0.z0_2).b(),
                        a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058)
            }
            composer.s()

            composer.Z(361066785)
            // Members are drawn in list order, and position is the index captured by each row's
            // move and remove actions.
            val policyIterator = includedPoliciesState.value.iterator()
            var position = 0
            while (policyIterator.hasNext()) {
                val policy = policyIterator.next()
                val nextPosition = position + 1
                if (position < 0) {
                    oh.n_2.m()
                    throw NullPointerException()
                }
                // Row per included policy: name and description, move up, move down, remove
                val itemModifier = androidx.compose.foundation.layout.d.d(modifier)
                val itemRowPolicy = z.d1_2.a(z.k_2.g(4), g1.c_2.l, composer, 54)
                val itemRowKeyHash = u0.b_2.r(composer)
                val itemRowLocals = composer.x()
                val itemRowModifier = g1.a_2.c(itemModifier, composer)
                val itemRowFactory = e2.j.a()
                composer.d0()
                if (composer.B()) {
                    composer.k(itemRowFactory)
                } else {
                    composer.n0()
                }
                u0.b_2.z(e2.j.c(), itemRowPolicy, composer)
                u0.b_2.z(e2.j.e(), itemRowLocals, composer)
                val itemRowSetKeyHash = e2.j.b()
                if (composer.B() || composer.N() != itemRowKeyHash) {
                    q.f0_2.v(itemRowKeyHash, composer, itemRowKeyHash, itemRowSetKeyHash)
                }
                u0.b_2.z(e2.j.d(), itemRowModifier, composer)
                if (!(1.0f > 0.0)) {
                    a0.a_2.a("invalid weight; must be greater than zero")
                }
                // The text column takes the row width left over after the three icon buttons,
                // holding the policy name above its optional description.
                val textColumnWeight = LayoutWeightElement(1.0f, true)
                val textColumnPolicy = z.q_2.a(z.k_2.c, g1.c_2.n, composer, 0)
                val textColumnKeyHash = u0.b_2.r(composer)
                val textColumnLocals = composer.x()
                val textColumnModifier = g1.a_2.c(textColumnWeight, composer)
                val textColumnFactory = e2.j.a()
                composer.d0()
                if (composer.B()) {
                    composer.k(textColumnFactory)
                } else {
                    composer.n0()
                }
                u0.b_2.z(e2.j.c(), textColumnPolicy, composer)
                u0.b_2.z(e2.j.e(), textColumnLocals, composer)
                val textColumnSetKeyHash = e2.j.b()
                if (composer.B() || composer.N() != textColumnKeyHash) {
                    q.f0_2.v(textColumnKeyHash, composer, textColumnKeyHash, textColumnSetKeyHash)
                }
                u0.b_2.z(e2.j.d(), textColumnModifier, composer)
                val itemColorsLocal = r0.b1_2.a
                x5_2.b(policy, null, (composer.j(itemColorsLocal) as r0.z0_2).a(), 0L, null, null, 0L, null, 0L, 2, false, 1, 0, null, composer, 0,
                        3120, 120826)
                // The second line under each member is the string validator returns for that
                // policy. It is drawn only when ki.n_2.O reports false for it, so the row has one
                // line when that string is blank.
                val description = validator.invoke(policy)
                composer.Z(289979854)
                if (!ki.n_2.O(description)) {
                    x5_2.b(description, null, (composer.j(itemColorsLocal) as r0.z0_2).b(), a7_2.f(11), null, null, 0L, null, 0L, 2, false, 1, 0,
                            null, composer, 3072, 3120, 120818)
                }
                composer.s()
                composer.r()
                // Moving up is enabled for every row except the first. Example: members [A, B, C]
                // disable up on A only.
                val canMoveUp = position > 0
                composer.Z(-1862606835)
                val moveUpChanged = composer.f(onPoliciesChange) or composer.f(includedPoliciesState) or composer.d(position)
                var onMoveUp = composer.N()
                if (moveUpChanged || onMoveUp === empty) {
                    // The move-up action captures position and the list holder. Checking position
                    // with composer.d rebuilds it whenever the member at this row moves to another
                    // index.
                    onMoveUp = ListItemRemover(onPoliciesChange, position, includedPoliciesState, 2)
                    composer.k0(onMoveUp)
                }
                composer.s()
                r0.t3_2.i(onMoveUp as ci.a_2<*>, null, canMoveUp, null, null, null, LabelSingletons.moveUpIcon, composer, 805306368, 506)
                // Moving down is enabled while position is below what oh.n_2.g returns for the
                // current list. That value is read fresh on each row rather than cached before the
                // loop.
                val canMoveDown = position < oh.n_2.g(includedPoliciesState.value)
                composer.Z(-1862597940)
                val moveDownChanged = composer.f(onPoliciesChange) or composer.f(includedPoliciesState) or composer.d(position)
                var onMoveDown = composer.N()
                if (moveDownChanged || onMoveDown === empty) {
                    // Move-down is built like move-up, with the same captured position and holder
                    // and a different final argument.
                    onMoveDown = ListItemRemover(onPoliciesChange, position, includedPoliciesState, 3)
                    composer.k0(onMoveDown)
                }
                composer.s()
                r0.t3_2.i(onMoveDown as ci.a_2<*>, null, canMoveDown, null, null, null, LabelSingletons.moveDownIcon, composer, 805306368, 506)
                composer.Z(-1862590459)
                val removeChanged = composer.f(onPoliciesChange) or composer.f(includedPoliciesState) or composer.d(position)
                var onRemove = composer.N()
                if (removeChanged || onRemove === empty) {
                    // The remove action captures the holder before position, the reverse of the
                    // move actions. It is rebuilt on the same three checks.
                    onRemove = ListItemRemover(onPoliciesChange, includedPoliciesState, position, 4)
                    composer.k0(onRemove)
                }
                composer.s()
                r0.t3_2.i(onRemove as ci.a_2<*>, null, false, null, null, null, LabelSingletons.removeIcon, composer, 805306368, 510)
                composer.r()
                position = nextPosition
            }
            composer.s()

            composer.Z(361115085)
            // The dynamic-members block is drawn for every non-"ssid" type. It groups include-all,
            // policy path, interval, other-groups and external-modifier fields under one heading.
            if (PolicyGroupEditor.readGroupType(groupTypeState) != "ssid") {
                val dynamicTitle = b9.r_2.b(R.string.ef_pg_dynamic_members_title, composer)
                val dynamicTitleColor = (composer.j(r0.b1_2.a) as r0.z0_2).a()
                val dynamicTitleSize = a7_2.f(13)
                x5_2.b(dynamicTitle, null, dynamicTitleColor, dynamicTitleSize, xc.a_2.b(), null, 0L, null, 0L, 0, false, 0, 0, null, composer, 199680, 0, 131026)

                val includeAllLabel = b9.r_2.b(R.string.ef_pg_include_all, composer)
                // The include-all switch shows readIncludeAll's view of the holder. Its setter
                // writes into includeAllState.
                val includeAll = PolicyGroupEditor.readIncludeAll(includeAllState)
                composer.Z(361125884)
                val includeAllChanged = composer.f(includeAllState)
                var onIncludeAllChange = composer.N()
                if (includeAllChanged || onIncludeAllChange === empty) {
                    onIncludeAllChange = FieldUpdater(includeAllState, 13)
                    composer.k0(onIncludeAllChange)
                }
                composer.s()
                FormComponents.switchRow(includeAllLabel, includeAll, false, false, onIncludeAllChange as ci.c_2<*, *>, composer, 0, 12)

                val policyPathLabel = b9.r_2.b(R.string.ef_pg_policy_path, composer)
                val policyPath = PolicyGroupEditor.readPolicyPath(policyPathState)
                composer.Z(361132565)
                val policyPathChanged = composer.f(policyPathState)
                var onPolicyPathChange = composer.N()
                if (policyPathChanged || onPolicyPathChange === empty) {
                    onPolicyPathChange = FieldUpdater(policyPathState, 14)
                    composer.k0(onPolicyPathChange)
                }
                composer.s()
                // The policy path, other-groups and external-modifier text fields pass true as the
                // third argument and 384 and 24 as the last two. The plain fields pass false, 0
                // and 28.
                FormComponents.textField(policyPathLabel, policyPath, true, null, 0, onPolicyPathChange as ci.c_2<*, *>, composer, 384, 24)

                val intervalSecondsLabel = b9.r_2.b(R.string.ef_label_interval_seconds, composer)
                val intervalSeconds = PolicyGroupEditor.readIntervalSeconds(intervalSecondsState)
                composer.Z(361138513)
                val intervalSecondsChanged = composer.f(intervalSecondsState)
                var onIntervalSecondsChange = composer.N()
                if (intervalSecondsChanged || onIntervalSecondsChange === empty) {
                    onIntervalSecondsChange = FieldUpdater(intervalSecondsState, 15)
                    composer.k0(onIntervalSecondsChange)
                }
                composer.s()
                FormComponents.textField(intervalSecondsLabel, intervalSeconds, false, null, 0, onIntervalSecondsChange as ci.c_2<*, *>, composer, 0, 28)

                val includeOtherGroupsLabel = b9.r_2.b(R.string.ef_pg_include_other_groups, composer)
                val includeOtherGroups = PolicyGroupEditor.readIncludeOtherGroups(includeOtherGroupsState)
                composer.Z(361146397)
                val includeOtherGroupsChanged = composer.f(includeOtherGroupsState)
                var onIncludeOtherGroupsChange = composer.N()
                if (includeOtherGroupsChanged || onIncludeOtherGroupsChange === empty) {
                    onIncludeOtherGroupsChange = FieldUpdater(includeOtherGroupsState, 16)
                    composer.k0(onIncludeOtherGroupsChange)
                }
                composer.s()
                FormComponents.textField(includeOtherGroupsLabel, includeOtherGroups, true, null, 0, onIncludeOtherGroupsChange as ci.c_2<*, *>, composer, 384, 24)

                val externalModifierLabel = b9.r_2.b(R.string.ef_pg_external_modifier, composer)
                val externalModifier = PolicyGroupEditor.readExternalModifier(externalModifierState)
                composer.Z(361153697)
                val externalModifierChanged = composer.f(externalModifierState)
                var onExternalModifierChange = composer.N()
                if (externalModifierChanged || onExternalModifierChange === empty) {
                    onExternalModifierChange = FieldSetter(externalModifierState, 18)
                    composer.k0(onExternalModifierChange)
                }
                composer.s()
                FormComponents.textField(externalModifierLabel, externalModifier, true, null, 0, onExternalModifierChange as ci.c_2<*, *>, composer, 384, 24)
            }
            composer.s()

            composer.Z(361156092)
            // These options appear only for "select". hiddenState is also bound in the relay and
            // health-check blocks, but the type tests there are mutually exclusive, so at most one
            // hidden switch is drawn.
            if (PolicyGroupEditor.readGroupType(groupTypeState) == "select") {
                val randomLabel = b9.r_2.b(R.string.ef_pg_random, composer)
                // The random switch reads randomState, the same holder the group-type setter
                // captures.
                val random = randomState.value
                composer.Z(361158641)
                val randomChanged = composer.f(randomState)
                var onRandomChange = composer.N()
                if (randomChanged || onRandomChange === empty) {
                    onRandomChange = FieldSetter(randomState, 19)
                    composer.k0(onRandomChange)
                }
                composer.s()
                FormComponents.switchRow(randomLabel, random, false, false, onRandomChange as ci.c_2<*, *>, composer, 0, 12)

                val defaultPolicyIndexLabel = b9.r_2.b(R.string.ef_pg_default_policy_index, composer)
                // The default policy index is edited as free text through defaultPolicyIndexState.
                // Nothing here checks it against the number of included members.
                val defaultPolicyIndex = PolicyGroupEditor.readDefaultPolicyIndex(defaultPolicyIndexState)
                composer.Z(361162479)
                val defaultPolicyIndexChanged = composer.f(defaultPolicyIndexState)
                var onDefaultPolicyIndexChange = composer.N()
                if (defaultPolicyIndexChanged || onDefaultPolicyIndexChange === empty) {
                    onDefaultPolicyIndexChange = FieldSetter(defaultPolicyIndexState, 20)
                    composer.k0(onDefaultPolicyIndexChange)
                }
                composer.s()
                FormComponents.textField(defaultPolicyIndexLabel, defaultPolicyIndex, false, null, 0, onDefaultPolicyIndexChange as ci.c_2<*, *>, composer, 0, 28)

                val hiddenLabel = b9.r_2.b(R.string.ef_pg_hidden, composer)
                val hidden = hiddenState.value
                composer.Z(361167249)
                val hiddenChanged = composer.f(hiddenState)
                var onHiddenChange = composer.N()
                if (hiddenChanged || onHiddenChange === empty) {
                    onHiddenChange = FieldSetter(hiddenState, 21)
                    composer.k0(onHiddenChange)
                }
                composer.s()
                FormComponents.switchRow(hiddenLabel, hidden, false, false, onHiddenChange as ci.c_2<*, *>, composer, 0, 12)

                val interruptExistingLabel = b9.r_2.b(R.string.ef_pg_interrupt_existing, composer)
                val interruptExisting = interruptExistingState.value
                composer.Z(361171144)
                val interruptExistingChanged = composer.f(interruptExistingState)
                var onInterruptExistingChange = composer.N()
                if (interruptExistingChanged || onInterruptExistingChange === empty) {
                    onInterruptExistingChange = FieldSetter(interruptExistingState, 22)
                    composer.k0(onInterruptExistingChange)
                }
                composer.s()
                FormComponents.switchRow(interruptExistingLabel, interruptExisting, false, false, onInterruptExistingChange as ci.c_2<*, *>, composer, 0, 12)
            }
            composer.s()

            composer.Z(361174632)
            // For "relay", the card shows an explanatory note. When relayNeedsTwoMembers is true,
            // it adds a warning drawn in colour w instead of b().
            if (PolicyGroupEditor.readGroupType(groupTypeState) == "relay") {
                val relayNote = b9.r_2.b(R.string.ef_pg_relay_note, composer)
                val relayColorsLocal = r0.b1_2.a
                x5_2.b(relayNote, null, (composer.j(relayColorsLocal) as r0.z0_2).b(), a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 3072, 0, 131058)
                composer.Z(361179892)
                // relayNeedsTwoMembers is fixed at construction and does not depend on the list
                // drawn above. It changes only when the card is built with a different value.
                if (relayNeedsTwoMembers) {
                    x5_2.b(b9.r_2.b(R.string.ef_pg_relay_needs_two_members, composer), null,
                            (composer.j(relayColorsLocal) as r0.z0_2).w, a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer,
                            3072, 0, 131058)
                }
                composer.s()
                val hiddenLabel = b9.r_2.b(R.string.ef_pg_hidden, composer)
                val hidden = hiddenState.value
                composer.Z(361187793)
                val hiddenChanged = composer.f(hiddenState)
                var onHiddenChange = composer.N()
                if (hiddenChanged || onHiddenChange === empty) {
                    onHiddenChange = FieldSetter(hiddenState, 23)
                    composer.k0(onHiddenChange)
                }
                composer.s()
                FormComponents.switchRow(hiddenLabel, hidden, false, false, onHiddenChange as ci.c_2<*, *>, composer, 0, 12)
            }
            composer.s()

            // Health check options for the automatic group types
            composer.Z(361190626)
            // The health-check options apply to the three automatic types, and some fields nest
            // further type tests. Example: "fallback" shows test URL, interval, timeout, lazy, max
            // failed times, expected status and hidden, but no tolerance, strategy or idle
            // timeout. "url-test" adds tolerance and idle timeout, and "load-balance" adds
            // strategy.
            if (oh.n_2.h(arrayOf("url-test", "fallback", "load-balance")).contains(PolicyGroupEditor.readGroupType(groupTypeState))) {
                val testUrlLabel = b9.r_2.b(R.string.ef_pg_test_url_required, composer)
                val testUrl = PolicyGroupEditor.readTestUrl(testUrlState)
                composer.Z(361193806)
                val testUrlChanged = composer.f(testUrlState)
                var onTestUrlChange = composer.N()
                if (testUrlChanged || onTestUrlChange === empty) {
                    onTestUrlChange = FieldSetter(testUrlState, 24)
                    composer.k0(onTestUrlChange)
                }
                composer.s()
                FormComponents.textField(testUrlLabel, testUrl, false, null, 0, onTestUrlChange as ci.c_2<*, *>, composer, 0, 28)

                val testIntervalLabel = b9.r_2.b(R.string.ef_label_interval, composer)
                val testInterval = PolicyGroupEditor.readTestInterval(testIntervalState)
                composer.Z(361196897)
                val testIntervalChanged = composer.f(testIntervalState)
                var onTestIntervalChange = composer.N()
                if (testIntervalChanged || onTestIntervalChange === empty) {
                    onTestIntervalChange = FieldSetter(testIntervalState, 25)
                    composer.k0(onTestIntervalChange)
                }
                composer.s()
                FormComponents.textField(testIntervalLabel, testInterval, false, null, 0, onTestIntervalChange as ci.c_2<*, *>, composer, 0, 28)

                val timeoutLabel = b9.r_2.b(R.string.ef_label_timeout, composer)
                val timeout = PolicyGroupEditor.readTimeout(timeoutState)
                composer.Z(361200512)
                val timeoutChanged = composer.f(timeoutState)
                var onTimeoutChange = composer.N()
                if (timeoutChanged || onTimeoutChange === empty) {
                    onTimeoutChange = FieldSetter(timeoutState, 26)
                    composer.k0(onTimeoutChange)
                }
                composer.s()
                FormComponents.textField(timeoutLabel, timeout, false, null, 0, onTimeoutChange as ci.c_2<*, *>, composer, 0, 28)

                composer.Z(361202108)
                // Tolerance is shown only for "url-test", between the timeout field and the lazy
                // switch.
                if (PolicyGroupEditor.readGroupType(groupTypeState) == "url-test") {
                    val toleranceLabel = b9.r_2.b(R.string.ef_pg_tolerance, composer)
                    val tolerance = PolicyGroupEditor.readTolerance(toleranceState)
                    composer.Z(361204898)
                    val toleranceChanged = composer.f(toleranceState)
                    var onToleranceChange = composer.N()
                    if (toleranceChanged || onToleranceChange === empty) {
                        onToleranceChange = FieldSetter(toleranceState, 28)
                        composer.k0(onToleranceChange)
                    }
                    composer.s()
                    FormComponents.textField(toleranceLabel, tolerance, false, null, 0, onToleranceChange as ci.c_2<*, *>, composer, 0, 28)
                }
                composer.s()

                composer.Z(361206740)
                if (PolicyGroupEditor.readGroupType(groupTypeState) == "load-balance") {
                    val strategyLabel = b9.r_2.b(R.string.ef_pg_strategy, composer)
                    val strategy = PolicyGroupEditor.readStrategy(strategyState)
                    // The three strategies are offered through FormComponents.choiceField, not the
                    // dropdown used for the group type.
                    val strategies = oh.n_2.h(arrayOf("round-robin", "consistent-hashing", "sticky-sessions"))
                    composer.Z(361215123)
                    val strategyChanged = composer.f(strategyState)
                    var onStrategyChange = composer.N()
                    if (strategyChanged || onStrategyChange === empty) {
                        onStrategyChange = FieldSetter(strategyState, 29)
                        composer.k0(onStrategyChange)
                    }
                    composer.s()
                    FormComponents.choiceField(strategyLabel, strategy, strategies, null, onStrategyChange as ci.c_2<*, *>, composer, 384, 8)
                }
                composer.s()

                val lazyLabel = b9.r_2.b(R.string.ef_pg_lazy, composer)
                // The lazy switch, max failed times and expected status are shared by all three
                // automatic types.
                val lazy = lazyState.value
                composer.Z(361218479)
                val lazyChanged = composer.f(lazyState)
                var onLazyChange = composer.N()
                if (lazyChanged || onLazyChange === empty) {
                    onLazyChange = FieldUpdater(lazyState, 1)
                    composer.k0(onLazyChange)
                }
                composer.s()
                FormComponents.switchRow(lazyLabel, lazy, false, false, onLazyChange as ci.c_2<*, *>, composer, 0, 12)

                val maxFailedTimesLabel = b9.r_2.b(R.string.ef_pg_max_failed_times, composer)
                val maxFailedTimes = PolicyGroupEditor.readMaxFailedTimes(maxFailedTimesState)
                composer.Z(361221995)
                val maxFailedTimesChanged = composer.f(maxFailedTimesState)
                var onMaxFailedTimesChange = composer.N()
                if (maxFailedTimesChanged || onMaxFailedTimesChange === empty) {
                    onMaxFailedTimesChange = FieldUpdater(maxFailedTimesState, 2)
                    composer.k0(onMaxFailedTimesChange)
                }
                composer.s()
                FormComponents.textField(maxFailedTimesLabel, maxFailedTimes, false, null, 0, onMaxFailedTimesChange as ci.c_2<*, *>, composer, 0, 28)

                val expectedStatusLabel = b9.r_2.b(R.string.ef_pg_expected_status, composer)
                val expectedStatus = PolicyGroupEditor.readExpectedStatus(expectedStatusState)
                composer.Z(361227289)
                val expectedStatusChanged = composer.f(expectedStatusState)
                var onExpectedStatusChange = composer.N()
                if (expectedStatusChanged || onExpectedStatusChange === empty) {
                    onExpectedStatusChange = FieldUpdater(expectedStatusState, 3)
                    composer.k0(onExpectedStatusChange)
                }
                composer.s()
                FormComponents.textField(expectedStatusLabel, expectedStatus, false, null, 0, onExpectedStatusChange as ci.c_2<*, *>, composer, 0, 28)

                composer.Z(361228715)
                // Idle timeout is the second field limited to "url-test".
                if (PolicyGroupEditor.readGroupType(groupTypeState) == "url-test") {
                    val idleTimeoutLabel = b9.r_2.b(R.string.ef_pg_idle_timeout, composer)
                    val idleTimeout = PolicyGroupEditor.readIdleTimeout(idleTimeoutState)
                    composer.Z(361232324)
                    val idleTimeoutChanged = composer.f(idleTimeoutState)
                    var onIdleTimeoutChange = composer.N()
                    if (idleTimeoutChanged || onIdleTimeoutChange === empty) {
                        onIdleTimeoutChange = FieldUpdater(idleTimeoutState, 4)
                        composer.k0(onIdleTimeoutChange)
                    }
                    composer.s()
                    FormComponents.textField(idleTimeoutLabel, idleTimeout, false, null, 0, onIdleTimeoutChange as ci.c_2<*, *>, composer, 0, 28)
                }
                composer.s()

                val hiddenLabel = b9.r_2.b(R.string.ef_pg_hidden, composer)
                val hidden = hiddenState.value
                composer.Z(361236337)
                val hiddenChanged = composer.f(hiddenState)
                var onHiddenChange = composer.N()
                if (hiddenChanged || onHiddenChange === empty) {
                    onHiddenChange = FieldUpdater(hiddenState, 5)
                    composer.k0(onHiddenChange)
                }
                composer.s()
                FormComponents.switchRow(hiddenLabel, hidden, false, false, onHiddenChange as ci.c_2<*, *>, composer, 0, 12)
            }
            composer.s()

            // The underlying proxy and the three filter fields follow for every non-"ssid" type,
            // after any type-specific blocks above.
            if (PolicyGroupEditor.readGroupType(groupTypeState) != "ssid") {
                val underlyingProxyLabel = b9.r_2.b(R.string.ef_pg_underlying_proxy, composer)
                val underlyingProxy = PolicyGroupEditor.readUnderlyingProxy(underlyingProxyState)
                composer.Z(361246138)
                val underlyingProxyChanged = composer.f(underlyingProxyState)
                var onUnderlyingProxyChange = composer.N()
                if (underlyingProxyChanged || onUnderlyingProxyChange === empty) {
                    onUnderlyingProxyChange = FieldUpdater(underlyingProxyState, 6)
                    composer.k0(onUnderlyingProxyChange)
                }
                composer.s()
                FormComponents.textField(underlyingProxyLabel, underlyingProxy, false, null, 0, onUnderlyingProxyChange as ci.c_2<*, *>, composer, 0, 28)

                val filterLabel = b9.r_2.b(R.string.ef_pg_filter, composer)
                val filter = PolicyGroupEditor.readFilter(filterState)
                composer.Z(361253777)
                val filterChanged = composer.f(filterState)
                var onFilterChange = composer.N()
                if (filterChanged || onFilterChange === empty) {
                    onFilterChange = FieldUpdater(filterState, 7)
                    composer.k0(onFilterChange)
                }
                composer.s()
                FormComponents.textField(filterLabel, filter, false, null, 0, onFilterChange as ci.c_2<*, *>, composer, 0, 28)

                val excludeFilterLabel = b9.r_2.b(R.string.ef_pg_exclude_filter, composer)
                val excludeFilter = PolicyGroupEditor.readExcludeFilter(excludeFilterState)
                composer.Z(361257208)
                val excludeFilterChanged = composer.f(excludeFilterState)
                var onExcludeFilterChange = composer.N()
                if (excludeFilterChanged || onExcludeFilterChange === empty) {
                    onExcludeFilterChange = FieldUpdater(excludeFilterState, 8)
                    composer.k0(onExcludeFilterChange)
                }
                composer.s()
                FormComponents.textField(excludeFilterLabel, excludeFilter, false, null, 0, onExcludeFilterChange as ci.c_2<*, *>, composer, 0, 28)

                val excludeTypeLabel = b9.r_2.b(R.string.ef_pg_exclude_type, composer)
                val excludeType = PolicyGroupEditor.readExcludeType(excludeTypeState)
                composer.Z(361260726)
                val excludeTypeChanged = composer.f(excludeTypeState)
                var onExcludeTypeChange = composer.N()
                if (excludeTypeChanged || onExcludeTypeChange === empty) {
                    onExcludeTypeChange = FieldUpdater(excludeTypeState, 9)
                    composer.k0(onExcludeTypeChange)
                }
                composer.s()
                FormComponents.textField(excludeTypeLabel, excludeType, false, null, 0, onExcludeTypeChange as ci.c_2<*, *>, composer, 0, 28)
            }
            composer.s()
        }

        // Save action captures every edited value of the group
        composer.Z(361265818)
        // The save action is rebuilt when the section scope flag test passes, or when any captured
        // input check fires. Example: dirty = 4 gives 4 and 0xe = 4, forcing a rebuild, while
        // dirty = 2 gives 2, leaving the decision to the other checks.
        val saveInputsChanged = ((dirty and 0xe) == 4) or composer.f(nameState) or composer.f(groupTypeState) or
                composer.f(includedPoliciesState) or composer.f(testUrlState) or composer.f(testIntervalState)
        val saveChanged = composer.f(toleranceState) or saveInputsChanged or composer.f(timeoutState) or composer.f(lazyState) or
                composer.f(maxFailedTimesState) or composer.f(expectedStatusState) or composer.f(idleTimeoutState) or composer.f(hiddenState) or
                composer.f(defaultPolicyIndexState) or composer.f(strategyState) or composer.f(defaultPolicyState) or composer.f(cellularPolicyState) or
                composer.f(interruptExistingState) or composer.f(filterState) or composer.f(excludeFilterState) or composer.f(excludeTypeState) or
                composer.f(includeAllState) or composer.f(policyPathState) or composer.f(intervalSecondsState) or composer.f(includeOtherGroupsState) or
                composer.f(externalModifierState) or composer.f(underlyingProxyState) or composer.f(ssidRulesState) or composer.f(subnetKeywordState) or
                // existingGroups is tested with composer.h, where every other input uses
                // composer.f. editingName and onSave are included so that a different edited group
                // or save target yields a new action.
                composer.h(existingGroups) or composer.f(randomState) or composer.f(editingName) or composer.f(onSave)
        var saveAction = composer.N()
        if (saveChanged || saveAction === empty) {
            // GroupSaveAction receives sectionScope, onSave, existingGroups, editingName and the
            // value holders. The SSID name field, the SSID policy picker and the available-policy
            // picker are not among its arguments, so only committed rules and included members are
            // available to it.
            saveAction = GroupSaveAction(sectionScope, onSave, existingGroups, editingName, nameState, groupTypeState, includedPoliciesState,
                    testUrlState, testIntervalState, toleranceState, timeoutState, lazyState, maxFailedTimesState, expectedStatusState,
                    idleTimeoutState, hiddenState, defaultPolicyIndexState, strategyState, defaultPolicyState, cellularPolicyState,
                    interruptExistingState, filterState, excludeFilterState, excludeTypeState, includeAllState, policyPathState,
                    intervalSecondsState, includeOtherGroupsState, externalModifierState, underlyingProxyState, ssidRulesState,
                    subnetKeywordState, randomState)
            composer.k0(saveAction)
        }
        composer.s()
        // The form actions get the expand flag and its change callback directly, plus the save
        // action chosen above, which is either reused or freshly built.
        FormComponents.formActions(expanded, onExpandChange, saveAction as ci.a_2<*>, composer, 0)
    }

    // invoke adapts the three untyped arguments to renderSection. A scope, composer or flag of
    // another type makes the `as` casts throw ClassCastException before anything is drawn.
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        // changed may be any Number, and it is truncated to Int with toInt before its bits are
        // tested.
        renderSection(scope as z.s_2, composer as u0.p_2, (changed as Number).toInt())
        // The result is always nh.x_2.a, whatever renderSection drew or skipped.
        return nh.x_2.a
    }
}
