/*
 * Renders the body of the compound rule editor as a composable lambda over shared MutableStates.
 * It starts with a logical type dropdown (AND, OR, NOT) and a footer text for the chosen type.
 * Next comes the list of sub-rules, each a clickable row with a remove button, followed by an
 * optional add button. Policy and comment fields appear only for top-level rules. Every handler is
 * cached and rebuilt only when a value it captures differs. Saving goes through RuleExporter,
 * which reads the states when it runs, and isSubRule selects which action row hosts it.
 */
package app.proxy.editor

import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.runtime.MutableState
import app.editor.CompoundRuleDraft
import app.editor.SurgeConfigUtils
import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringOps
import com.calreza.chute.R
import r0.v5_2
import java.util.Locale

@Suppress("UNCHECKED_CAST")
class RuleSectionContent(
    val logicalType: MutableState<String>,
    val subRules: MutableState<List<String>>,
    val canAddSubRule: Boolean,
    val isSubRule: Boolean,
    val policies: List<String>,
    val policy: MutableState<String>,
    val comment: MutableState<String>,
    val onSave: (String) -> Unit,
    val rule: CompoundRuleDraft?,
    val isEditing: Boolean,
    val onCancel: () -> Unit,
    val subRuleIndex: MutableState<Int?>,
    val subRuleText: MutableState<String>,
    val subRuleEditorVisible: MutableState<Boolean>,
    val onSubRulesChanged: () -> Unit,
    val showAddSubRule: MutableState<Boolean>
) : (z.t_2, u0.p_2, Int) -> Unit {
    override fun invoke(scope: z.t_2, composer: u0.p_2, changed: Int) {
        // Bits 0 and 4 of changed decide the skip. A value of 16 there, together with
        // composer.C(), skips drawing entirely.
        if ((changed and 0x11) == 16 && composer.C()) {
            composer.T()
        } else {
            val typeLabel = dg.g_2.c(R.string.ef_cr_logical_type, composer)
            val logicalType = this.logicalType
            val typeValue = logicalType.value
            val logicalTypes = listOf("AND", "OR", "NOT")
            composer.Z(-972754613)
            val subRules = this.subRules
            val typeChanged = composer.f(logicalType) or composer.f(subRules)
            var typeSetter = composer.N()
            val empty = u0.l_2.a
            if (typeChanged || typeSetter === empty) {
                // The type setter receives subRules as well as logicalType, so changing the type
                // can touch the sub-rule list.
                typeSetter = RuleStateUpdater(logicalType, subRules, 0)
                composer.k0(typeSetter)
            }
            composer.p(false)
            FormComponents.DropdownField(typeLabel, typeValue, logicalTypes, null, typeSetter as (String) -> Unit, composer, 384, 8)
            val current = logicalType.value
            composer.Z(620269476)
            // A type outside AND, OR and NOT gives an empty footer with no string lookup.
            val footer = when (current) {
                "NOT" -> {
                    composer.Z(-574283585)
                    val text = dg.g_2.c(R.string.ef_cr_footer_not, composer)
                    composer.p(false)
                    text
                }
                "AND" -> {
                    composer.Z(-574287041)
                    val text = dg.g_2.c(R.string.ef_cr_footer_and, composer)
                    composer.p(false)
                    text
                }
                "OR" -> {
                    composer.Z(-574285314)
                    val text = dg.g_2.c(R.string.ef_cr_footer_or, composer)
                    composer.p(false)
                    text
                }
                else -> {
                    composer.Z(-622869592)
                    composer.p(false)
                    ""
                }
            }
            composer.p(false)
            val colorsLocal = r0.a1_2.a
            v5_2.b(footer, null, (composer.j(colorsLocal) as r0.y0_2).s, e9.m0.b(11), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer,
                    3072, 0, 131058)
            v5_2.b(dg.g_2.c(R.string.ef_cr_sub_rules, composer), null, (composer.j(colorsLocal) as r0.y0_2).q, e9.m0.b(14), t2.k_2.f, null,
                    0L, null, 0L, 0, false, 0, 0, null, composer, 199680, 0, 131026)
            composer.Z(-972740257)
            // The empty-list hint appears only when there are no sub-rules; the rows below then
            // draw nothing.
            if (subRules.value.isEmpty()) {
                v5_2.b(dg.g_2.c(R.string.ef_cr_no_sub_rules, composer), null, (composer.j(colorsLocal) as r0.y0_2).s, e9.m0.b(12), null, null,
                        0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058)
            }
            composer.p(false)
            composer.Z(-972733509)
            subRules.value.forEachIndexed { index, subRule ->
                val fill = androidx.compose.foundation.layout.c_2.a
                val cornerRadius = 10f
                val clipped = b6.u_2.b(fill, f0.e_2.a(cornerRadius))
                val localColors = r0.a1_2.a
                val background = androidx.compose.foundation.a_2.b(clipped, n1.n_2.b((composer.j(localColors) as r0.y0_2).r, 0.5f), n1.d0_2.a)
                composer.Z(1866158955)
                // The click handler captures index and text, so it is rebuilt when either changes
                // for this row. Otherwise a row would keep pointing at an old position after a
                // removal.
                val clickChanged = composer.d(index) or composer.f(subRule)
                var onClick = composer.N()
                if (clickChanged || onClick === empty) {
                    val handler = SubRuleClickHandler(index, subRule, subRuleIndex, subRuleText, subRuleEditorVisible)
                    composer.k0(handler)
                    onClick = handler
                }
                composer.p(false)
                // The rounded, half-alpha background is clipped before the click area is added,
                // and the padding is applied outside both.
                val rowModifier = androidx.compose.foundation.layout.b_2.j(androidx.compose.foundation.a_2.e(background, false,
                        null, null, onClick as () -> Unit, 7), cornerRadius, 8)
                val alignment = g1.c_2.l
                val measurePolicy = z.d1_2.a(z.k_2.a, alignment, composer, 48)
                val keyHash = composer.S.hashCode()
                val localMap = composer.l()
                val materialized = g1.a_2.c(rowModifier, composer)
                val constructor = e2.j.b
                composer.d0()
                if (composer.R) {
                    composer.k(constructor)
                } else {
                    composer.n0()
                }
                u0.b_2.x(e2.j.f, measurePolicy, composer)
                u0.b_2.x(e2.j.e, localMap, composer)
                val setKeyHash = e2.j.g
                if (composer.R || composer.N() != keyHash) {
                    q3.j.w(keyHash, composer, keyHash, setKeyHash)
                }
                u0.b_2.x(e2.j.d, materialized, composer)
                var label = StringOps.normalizeRule(subRule, "<this>", subRule)
                // Nested logical rules only show their type
                if (SurgeConfigUtils.isCompoundRule(label)) {
                    // A compound sub-rule is shown only by its leading type, uppercased with
                    // Locale.ROOT so the result does not depend on the device locale, followed by
                    // " (...)".
                    label = StringOps.beforeDelimiter(label, ',', label).uppercase(Locale.ROOT) + " (...)"
                }
                val textColor = (composer.j(localColors) as r0.y0_2).q
                val fontSize = e9.m0.b(12)
                if (!(1.0f > 0.0)) {
                    a0.a_2.a("invalid weight; must be greater than zero")
                }
                // The weight of 1 lets the label take the remaining row width, keeping the remove
                // button at the row's end.
                v5_2.b(label, LayoutWeightElement(1.0f, true), textColor, fontSize, null, null, 0L, null, 0L, 2, false, 1, 0, null,
                        composer, 3072, 3120, 120816)
                composer.Z(-763791489)
                val onSubRulesChanged = this.onSubRulesChanged
                // The remover captures index, so after any removal each row's handler is rebuilt
                // for its new position.
                val removeChanged = composer.f(onSubRulesChanged) or composer.f(subRules) or composer.d(index)
                var onRemove = composer.N()
                if (removeChanged || onRemove === empty) {
                    onRemove = SubRuleRemover(onSubRulesChanged, subRules, index, 0)
                    composer.k0(onRemove)
                }
                composer.p(false)
                r0.s3_2.i(onRemove as () -> Unit, null, false, null, null, null, RuleEditorIcons.removeIcon, composer, 805306368, 510)
                composer.p(true)
            }
            composer.p(false)
            composer.Z(-972702165)
            if (canAddSubRule) {
                composer.Z(-972700720)
                var onAdd = composer.N()
                // Unlike the other handlers, this one has no change check. It is rebuilt only when
                // the stored value equals empty, so it keeps the showAddSubRule state it was first
                // built with.
                if (onAdd === empty) {
                    onAdd = StateToggleAction(showAddSubRule, 0)
                    composer.k0(onAdd)
                }
                composer.p(false)
                r0.s3_2.i(onAdd as () -> Unit, null, false, null, null, null, RuleEditorIcons.addIcon, composer, 805306374, 510)
            }
            composer.p(false)
            composer.Z(-972695035)
            val isSubRule = this.isSubRule
            val comment = this.comment
            val policy = this.policy
            // Sub-rules skip the policy and comment fields because RuleExporter writes "__sub__"
            // in place of a policy for them. Their comment state is still passed to the exporter,
            // though.
            if (!isSubRule) {
                val policyLabel = dg.g_2.c(R.string.ef_label_policy, composer)
                val policyValue = policy.value
                var policyOptions = this.policies
                // An empty policy list falls back to DIRECT and REJECT, so the dropdown always has
                // choices.
                if (policyOptions.isEmpty()) {
                    policyOptions = listOf("DIRECT", "REJECT")
                }
                composer.Z(-972690582)
                val policyChanged = composer.f(policy)
                var onPolicyChange = composer.N()
                if (policyChanged || onPolicyChange === empty) {
                    onPolicyChange = StateValueSetter(policy, 1)
                    composer.k0(onPolicyChange)
                }
                composer.p(false)
                FormComponents.DropdownField(policyLabel, policyValue, policyOptions, null, onPolicyChange as (String) -> Unit, composer, 0, 8)
                val commentLabel = dg.g_2.c(R.string.ef_label_comment, composer)
                val commentValue = comment.value
                composer.Z(-972687512)
                val commentChanged = composer.f(comment)
                var onCommentChange = composer.N()
                if (commentChanged || onCommentChange === empty) {
                    onCommentChange = StateValueSetter(comment, 2)
                    composer.k0(onCommentChange)
                }
                composer.p(false)
                FormComponents.TextInputField(commentLabel, commentValue, false, onCommentChange as (String) -> Unit, composer, 0, 4)
            }
            composer.p(false)
            composer.Z(-972685896)
            // Each value checked here is a constructor argument of RuleExporter. A true result
            // from any check, or an empty slot, builds a new exporter.
            val saveChanged = composer.f(onSave) or composer.f(logicalType) or composer.f(subRules) or composer.g(isSubRule) or
                composer.f(policy) or composer.f(comment) or composer.h(rule)
            var onConfirm = composer.N()
            if (saveChanged || onConfirm === empty) {
                // The exporter reads the state values only when invoked, so saving uses what is on
                // screen at the moment of the click.
                val exporter = RuleExporter(onSave, this.isSubRule, rule, logicalType, subRules, this.policy, this.comment)
                composer.k0(exporter)
                onConfirm = exporter
            }
            composer.p(false)
            val onCancel = this.onCancel
            val isEditing = this.isEditing
            // Both action rows get the same isEditing, onCancel and exporter; only the layout
            // differs between sub-rules and top-level rules.
            if (isSubRule) {
                composer.Z(-88310166)
                FormComponents.SubRuleActions(isEditing, onCancel, onConfirm as () -> Unit, composer, 0)
                composer.p(false)
            } else {
                composer.Z(-88209168)
                FormComponents.RuleActions(isEditing, onCancel, onConfirm as () -> Unit, composer, 0)
                composer.p(false)
            }
        }
    }
}
