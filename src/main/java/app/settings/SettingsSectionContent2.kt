/*
 * Draws one of two settings pieces, picked by which constructor built the instance. Kind 0 is an
 * editor form for a URL rewrite rule, with mode, regex and replacement inputs and a confirm
 * dialog. Kind 1 is a single navigation row for managing other devices. Both constructors fill the
 * same untyped fields, and invoke routes to the branch that casts them back to that constructor's
 * types.
 */
package app.settings

import app.editor.UrlRewriteEditorDraft
import app.license.ChutePassListResult
import app.text.StringFormat
import app.ui5.ManageDevicesLambda
import app.util2.SizeUnits
import app.util2.StringResources
import app.util2.UiComponents
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.TailscaleLambda
import com.calreza.chute.R
import u0.p_2
import u0.v0_2
import app.ui6.s_2

class SettingsSectionContent2 : (s_2, p_2, Int) -> Unit {

    /**
     * Kind is 0 from the first constructor and 1 from the second, and the runtime types of the
     * other fields depend on it.
     */
    private val kind: Int
    /**
     * Holds a v0_2 state in kind 0 but a String in kind 1, as does regexState, while
     * replacementState holds a ChutePassListResult in kind 1.
     */
    private val modeState: Any?
    private val regexState: Any?
    private val replacementState: Any?
    private val onAction: () -> Unit
    private val rejectMode: Boolean
    /**
     * Action is (Any?) -> Unit for kind 0 and () -> Unit for kind 1, hence Function<*> and the
     * unchecked casts in each branch.
     */
    private val action: Function<*>

    constructor(
        modeState: v0_2<Any?>,
        regexState: v0_2<Any?>,
        rejectMode: Boolean,
        replacementState: v0_2<Any?>,
        onAction: () -> Unit,
        action: (Any?) -> Unit
    ) {
        kind = 0
        this.modeState = modeState
        this.regexState = regexState
        this.rejectMode = rejectMode
        this.replacementState = replacementState
        this.onAction = onAction
        this.action = action
    }

    /**
     * In kind 1, modeState goes to NavigationRow, while regexState, replacementState, onAction,
     * rejectMode and action all go to ManageDevicesLambda.
     */
    constructor(
        modeState: String,
        regexState: String,
        replacementState: ChutePassListResult,
        onAction: () -> Unit,
        rejectMode: Boolean,
        action: () -> Unit
    ) {
        kind = 1
        this.modeState = modeState
        this.regexState = regexState
        this.replacementState = replacementState
        this.onAction = onAction
        this.rejectMode = rejectMode
        this.action = action
    }

    override fun invoke(scope: s_2, composer: p_2, flags: Int) {
        when (kind) {
            0 -> invokeInner(scope, composer, flags)
            else -> invokeInnerAlt(scope, composer, flags)
        }
    }

    private fun invokeInner(scope: s_2, composer: p_2, flags: Int) {
        val action = this.action as (Any?) -> Unit
        val modeState = this.modeState as v0_2<Any?>
        val replacementState = this.replacementState as v0_2<Any?>
        val regexState = this.regexState as v0_2<Any?>

        // With bit 4 set, bit 0 clear and C() true, only T() runs; any flags with bit 0 set or bit
        // 4 clear go straight to the form.
        if ((flags and 17) == 16 && composer.C()) {
            composer.T()
            return
        }

        // Mode selector
        val label = StringResources.stringResource(R.string.ef_label_mode, composer)
        val mode = modeState.value as String
        val allModes = UrlRewriteEditorDraft.ALL_MODES
        composer.Z(149062587)
        val modeChanged = composer.f(modeState)
        var rememberedMode = composer.N()
        // A new FieldSetter for modeState is built only when f(modeState) is true or N returned
        // u0.l_2.a; otherwise the earlier instance is reused.
        if (modeChanged || rememberedMode === u0.l_2.a) {
            rememberedMode = FieldSetter(modeState, 12)
            composer.k0(rememberedMode)
        }
        val compositeCapture = rememberedMode as (Any?) -> Unit
        composer.p(false)
        FormComponents.SelectField(label, mode, allModes, null, compositeCapture, composer, 0, 8)

        // Regex field
        val stringResource = StringResources.stringResource(R.string.ef_ur_regex_required, composer)
        val regex = regexState.value as String
        composer.Z(149065436)
        val regexChanged = composer.f(regexState)
        var rememberedRegex = composer.N()
        if (regexChanged || rememberedRegex === u0.l_2.a) {
            FieldSetter(regexState, 13).also { rememberedRegex = it }
            composer.k0(rememberedRegex)
        }
        val compositeCapture2 = rememberedRegex as (Any?) -> Unit
        composer.p(false)
        FormComponents.LabeledTextField(stringResource, regex, false, null, 0, compositeCapture2, composer, 0, 28)

        // Replacement field (only for non-reject modes)
        composer.Z(149066263)
        val reject = rejectMode
        if (!reject) {
            val stringResource3 = StringResources.stringResource(R.string.ef_label_replacement_required, composer)
            val replacement = replacementState.value as String
            composer.Z(149069084)
            val replacementChanged = composer.f(replacementState)
            var rememberedReplacement = composer.N()
            if (replacementChanged || rememberedReplacement === u0.l_2.a) {
                FieldSetter(replacementState, 14).also { rememberedReplacement = it }
                composer.k0(rememberedReplacement)
            }
            val compositeCapture3 = rememberedReplacement as (Any?) -> Unit
            composer.p(false)
            FormComponents.LabeledTextField(stringResource3, replacement, false, null, 0, compositeCapture3, composer, 0, 28)
        }
        composer.p(false)

        // Hint text
        val hintGroup = if (reject) 149070872 else 149072408
        // The group constant and the resource are picked together from reject: the reject hint in
        // reject mode, the header hint otherwise.
        val hintRes = if (reject) R.string.ef_ur_reject_hint else R.string.ef_ur_header_hint
        val str = StringFormat.groupedString(composer, hintGroup, hintRes, composer, false)
        val color = (composer.j(r0.b1_2.a) as r0.z0_2).s
        val fontSize = SizeUnits.sp(12)
        r0.x5_2.b(str, null, color, fontSize, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058)

        // Confirm button with validation
        val enabled = !ki.n_2.O(regexState.value as String) &&
                (reject || !ki.n_2.O(replacementState.value as String))
        // Enabled needs ki.n_2.O to return false for the regex and, unless reject is set, for the
        // replacement too; with reject true the replacement text is ignored.
        composer.Z(149080576)
        // Joined with or rather than ||, so all four f calls run on every pass, and a change in
        // any one rebuilds TailscaleLambda.
        val confirmChanged = composer.f(action) or composer.f(modeState) or composer.f(regexState) or composer.f(replacementState)
        var rememberedConfirm = composer.N()
        if (confirmChanged || rememberedConfirm === u0.l_2.a) {
            TailscaleLambda(action, modeState, regexState, replacementState, 13).also { rememberedConfirm = it }
            composer.k0(rememberedConfirm)
        }
        composer.p(false)
        FormComponents.ConfirmDialog(enabled, onAction, rememberedConfirm as () -> Unit, composer, 0)
    }

    /**
     * Casts the fields to the second constructor's types before the flags check, so a mismatch
     * throws before any UI is emitted.
     */
    private fun invokeInnerAlt(scope: s_2, composer: p_2, flags: Int) {
        val modeState = this.modeState as String
        val regexState = this.regexState as String
        val replacementState = this.replacementState as ChutePassListResult
        val onAction = this.onAction
        val rejectMode = this.rejectMode
        val action = this.action as () -> Unit

        if ((flags and 17) == 16 && composer.C()) {
            composer.T()
            return
        }

        val stringResource = StringResources.stringResource(R.string.lic_manage_other_devices, composer)
        composer.Z(134299410)
        // Five inputs feed the check, joined by or so each call runs; a change in any of them
        // rebuilds ManageDevicesLambda.
        val changed = composer.f(regexState) or composer.h(replacementState) or composer.f(onAction) or composer.g(rejectMode) or composer.f(action)
        val remembered = composer.N()
        val result: () -> Unit
        if (changed || remembered === u0.l_2.a) {
            result = ManageDevicesLambda(regexState, replacementState, onAction, rejectMode, action)
            composer.k0(result)
        } else {
            result = remembered as () -> Unit
        }
        composer.p(false)
        UiComponents.NavigationRow(stringResource, true, false, modeState, result, composer, 48, 4)
    }
}
