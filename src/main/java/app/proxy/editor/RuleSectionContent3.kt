/*
 * Lays out the inputs for one header rewrite rule: a mode choice, a request/response choice, URL
 * regex, header field, an optional pattern, and a value. It then adds a cancel/save card. Each
 * input reads its state's value and writes back through a FieldValueSetter made for that state.
 * The setter is stored with composer.k0 and reused from composer.N on later passes. Every
 * composer.Z is matched by a later composer.p(false), even when its guarded block is skipped, and
 * that pairing has to be kept when inputs are added or removed.
 */
package app.proxy.editor

import app.actions.HeaderRuleSaveAction
import app.editor.HeaderRewriteDraft
import com.calreza.chute.R

class RuleSectionContent3(
	private val modeState: u0.v0_2<String>,
	private val directionState: u0.v0_2<Boolean>,
	private val urlRegexState: u0.v0_2<String>,
	private val headerFieldState: u0.v0_2<String>,
	private val patternEnabled: Boolean,
	private val patternState: u0.v0_2<String>,
	private val valueState: u0.v0_2<String>,
	private val onConfirm: () -> Unit,
	private val onValidate: (Any?) -> Unit,
) : (z.t_2, u0.p_2, Int) -> Unit {
	override fun invoke(
		scope: z.t_2,
		composer: u0.p_2,
		i: Int,
	) {
		// When i masked with 17 equals 16 and composer.C() is true, only composer.T() runs and no
		// inputs are emitted.
		if ((i and 17) == 16 && composer.C()) {
			composer.T()
		} else {
			val modeLabel = dg.g_2.c(R.string.ef_label_mode, composer)
			val mode = modeState.value
			val modes = HeaderRewriteDraft.headerModes
			composer.Z(741093889)
			val modeChanged = composer.f(modeState)
			var onModeChange = composer.N()
			// A new setter is made only when composer.f reports true for this state or N returns
			// u0.l_2.a. Otherwise the stored one is reused.
			if (modeChanged || onModeChange === u0.l_2.a) {
				onModeChange = FieldValueSetter(modeState, 6)
				composer.k0(onModeChange)
			}
			composer.p(false)
			FormComponents.SelectField(
				modeLabel,
				mode,
				modes,
				null,
				onModeChange as (String) -> Unit,
				composer,
				0,
				8
			)

			val directionLabel = dg.g_2.c(R.string.ef_label_direction, composer)
			// The Boolean state is shown as text: true gives "response", false gives "request".
			val direction = if (directionState.value) "response" else "request"
			val directions = listOf("request", "response")
			composer.Z(741098837)
			val directionChanged = composer.f(directionState)
			var onDirectionChange = composer.N()
			if (directionChanged || onDirectionChange === u0.l_2.a) {
				onDirectionChange = FieldValueSetter(directionState, 7)
				composer.k0(onDirectionChange)
			}
			composer.p(false)
			FormComponents.SelectField(
				directionLabel,
				direction,
				directions,
				null,
				onDirectionChange as (String) -> Unit,
				composer,
				384,
				8
			)

			val urlRegexLabel = dg.g_2.c(R.string.ef_label_url_regex_required, composer)
			val urlRegex = urlRegexState.value
			composer.Z(741102530)
			val urlRegexChanged = composer.f(urlRegexState)
			var onUrlRegexChange = composer.N()
			if (urlRegexChanged || onUrlRegexChange === u0.l_2.a) {
				onUrlRegexChange = FieldValueSetter(urlRegexState, 8)
				composer.k0(onUrlRegexChange)
			}
			composer.p(false)
			FormComponents.LabeledSwitchInput(
				urlRegexLabel,
				urlRegex,
				false,
				onUrlRegexChange as (String) -> Unit,
				composer,
				0,
				4
			)

			val headerFieldLabel = dg.g_2.c(R.string.ef_hr_header_field_required, composer)
			val headerField = headerFieldState.value
			composer.Z(741105667)
			val headerFieldChanged = composer.f(headerFieldState)
			var onHeaderFieldChange = composer.N()
			if (headerFieldChanged || onHeaderFieldChange === u0.l_2.a) {
				onHeaderFieldChange = FieldValueSetter(headerFieldState, 9)
				composer.k0(onHeaderFieldChange)
			}
			composer.p(false)
			FormComponents.LabeledSwitchInput(
				headerFieldLabel,
				headerField,
				false,
				onHeaderFieldChange as (String) -> Unit,
				composer,
				0,
				4
			)

			composer.Z(741106527)
			// The pattern input appears only when patternEnabled is set. The surrounding Z/p pair
			// still runs either way.
			if (patternEnabled) {
				val patternLabel = dg.g_2.c(R.string.ef_hr_pattern_required, composer)
				val pattern = patternState.value
				composer.Z(741109348)
				val patternChanged = composer.f(patternState)
				var onPatternChange = composer.N()
				if (patternChanged || onPatternChange === u0.l_2.a) {
					onPatternChange = FieldValueSetter(patternState, 10)
					composer.k0(onPatternChange)
				}
				composer.p(false)
				FormComponents.LabeledSwitchInput(
					patternLabel,
					pattern,
					false,
					onPatternChange as (String) -> Unit,
					composer,
					0,
					4
				)
			}
			composer.p(false)
			composer.Z(741110242)
			// The value input is left out for the "header-del" mode.
			val isDelete = modeState.value == "header-del"
			if (!isDelete) {
				val valueLabel = dg.g_2.c(R.string.ef_label_value_required, composer)
				val value = valueState.value
				composer.Z(741113218)
				val valueChanged = composer.f(valueState)
				var onValueChange = composer.N()
				if (valueChanged || onValueChange === u0.l_2.a) {
					onValueChange = FieldValueSetter(valueState, 11)
					composer.k0(onValueChange)
				}
				composer.p(false)
				FormComponents.LabeledSwitchInput(
					valueLabel,
					value,
					false,
					onValueChange as (String) -> Unit,
					composer,
					0,
					4
				)
			}
			composer.p(false)

			// A value is optional for header deletion
			val hasPattern =
				!urlRegexState.value.isBlank() &&
					!headerFieldState.value.isBlank() &&
					if (patternEnabled) {
						// This flag goes to CancelSaveCard. It needs non-blank URL regex and
						// header field, a non-blank pattern when enabled, and a non-blank value
						// unless the mode is "header-del". Example: with mode "header-del", regex
						// "^https", field "X-A", empty value and no pattern, it is true. Changing
						// the mode to another one makes it false.
						!patternState.value.isBlank() && (modeState.value == "header-del" || !valueState.value.isBlank())
					} else {
						modeState.value == "header-del" || !valueState.value.isBlank()
					}
			composer.Z(741122630)
			// The non-short-circuit `or` makes all seven composer.f calls run on every pass.
			val changed =
				composer.f(onValidate) or
					composer.f(modeState) or
					composer.f(urlRegexState) or
					composer.f(headerFieldState) or
					composer.f(valueState) or
					composer.f(directionState) or
					composer.f(patternState)
			var onSave = composer.N()
			// The save action is rebuilt when any of the seven checks is true or nothing is stored
			// yet. onConfirm is passed to the card directly instead.
			if (changed || onSave === u0.l_2.a) {
				val saveAction =
					HeaderRuleSaveAction(
						onValidate,
						modeState,
						urlRegexState,
						headerFieldState,
						valueState,
						directionState,
						patternState
					)
				composer.k0(saveAction)
				onSave = saveAction
			}
			composer.p(false)
			FormComponents.CancelSaveCard(
				hasPattern,
				onConfirm,
				onSave as () -> Unit,
				composer,
				0
			)
		}
	}
}
