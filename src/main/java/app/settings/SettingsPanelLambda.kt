/*
 * Implements three composable bodies behind one Function3 class, chosen by kind: a name-and-rules
 * form with a confirm dialog, a file row with a picker entry, and two tunnel toggle switches. Each
 * public constructor fixes kind and places its arguments into the shared slots first, second,
 * third, fourth and flag in its own order. invoke casts the slots back according to kind, so each
 * slot's type must match what that constructor stored. The scope argument is never read.
 */
package app.settings

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import app.chute.core.ChuteConfigurationDocument
import app.chute.core.ChuteRuntimeSnapshot
import app.license.ChuteLicenseGate
import app.tunnel.TunnelToggleLambda
import app.util2.DashboardUi
import app.util2.StringResources
import app.util2.SwitchRow
import com.calreza.chute.R
import r0.b1_2
import r0.x5_2
import r0.z0_2

class SettingsPanelLambda private constructor(
    private val kind: Int,
    private val flag: Boolean,
    private val third: Any,
    private val first: Any,
    private val second: Any,
    private val fourth: Any?,
) : kotlin.jvm.functions.Function3<Any, Composer, Int, Unit> {

    /**
     * Kind 0: flag is duplicate, third is onCancel, first and second are the name and rules
     * states, and fourth is onSave.
     */
    constructor(
        nameHolder: MutableState<String>,
        rulesHolder: MutableState<String>,
        duplicate: Boolean,
        onCancel: Function0<Unit>,
        onSave: Function2<String, String, Unit>,
    ) : this(0, duplicate, onCancel, nameHolder, rulesHolder, onSave)

    /**
     * Kind 1: flag is controlsDisabled, third is onPickFile, first is resolvedPath, second is
     * onFilePicked, and fourth is the optional configuration.
     */
    constructor(
        controlsDisabled: Boolean,
        resolvedPath: String,
        onFilePicked: Function1<String, Unit>,
        onPickFile: Function0<Unit>,
        configuration: ChuteConfigurationDocument?,
    ) : this(1, controlsDisabled, onPickFile, resolvedPath, onFilePicked, configuration)

    /**
     * Kind 2: flag is interactionsEnabled, third is the gate, first is stateManager, second is
     * tunnelState, and fourth is the context.
     */
    constructor(
        interactionsEnabled: Boolean,
        gate: ChuteLicenseGate,
        context: Context,
        stateManager: MutableState<ChuteRuntimeSnapshot>,
        tunnelState: MutableState<ChuteRuntimeSnapshot>,
    ) : this(2, interactionsEnabled, gate, stateManager, tunnelState, context)

    override fun invoke(scope: Any, composer: Composer, changed: Int) {
        when (kind) {
            0 -> {
                var t1 = first as MutableState<String>
                var t2 = second as MutableState<String>
                // In this branch the local named controlsDisabled holds the duplicate flag from
                // the first constructor.
                val controlsDisabled = flag
                val onSave = fourth as Function2<String, String, Unit>
                val onCancel = third as Function0<Unit>

                // Each field writes straight into its holder, so the confirm check below sees the
                // new text on the next recomposition.
                LabeledTextField(StringResources.get(R.string.ef_irs_name, composer), t1.value, false, null, 0, { newText: String ->
                    t1.value = newText
                }, composer, 0, 28)

                LabeledTextField(StringResources.get(R.string.ef_irs_rules, composer), t2.value, false, null, 0, { newText: String ->
                    t2.value = newText
                }, composer, 384, 24)

                x5_2.b(
                    StringResources.get(R.string.ef_irs_rules_hint, composer),
                    null,
                    (composer.consume(b1_2.a) as z0_2).s,
                    DashboardUi.sizeOf(12),
                    null, null, 0L, null, 0L, 0, false, 0, 0, null,
                    composer, 3072, 0, 131058
                )

                // The duplicate message is shown only when the duplicate flag is set.
                if (controlsDisabled) {
                    x5_2.b(
                        StringResources.get(R.string.ef_irs_duplicate, composer),
                        null,
                        (composer.consume(b1_2.a) as z0_2).w,
                        DashboardUi.sizeOf(12),
                        null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 3072, 0, 131058
                    )
                }

                // Confirm is enabled only when both name and rules contain a non-whitespace
                // character and the entry is not a duplicate. For example, name "web" with rules "
                // " leaves t false.
                var t = !t1.value.isBlank()
                if (t) {
                    t = !t2.value.isBlank()
                }
                t = if (t && !controlsDisabled) true else false

                // CallbackInvoker receives the holders themselves, not snapshots of their text.
                ConfirmDialog(t, onCancel, CallbackInvoker(onSave, t1, t2, 0), composer, 0)
            }

            1 -> {
                var t1 = first as String
                val isReadOnly = flag
                val onConfig = fourth as ChuteConfigurationDocument?

                if (isReadOnly) {
                    var t = StringResources.get(R.string.el_label_file, composer)
                    var value = t1
                    if (t1.isBlank()) {
                        value = if (onConfig != null) onConfig.fileName else "--"
                    }
                    LabeledValueRow(t, value, composer, 0)
                } else {
                    // When editable, each change goes straight to onFilePicked; no state in this
                    // class holds the text.
                    LabeledTextField(StringResources.get(R.string.el_label_file, composer), t1, true, null, 0, second as Function1<String, Unit>, composer, 384, 24)
                }

                // The picker row is drawn in both branches, with onPickFile as its action.
                ClickableRow(
                    StringResources.get(R.string.el_text, composer), "", "", false, false,
                    third as Function0<Unit>, composer, 432, 24
                )
            }

            else -> {
                // Switch positions are read from the first state, while the toggle actions receive
                // the second. Both toggles share the gate and context and differ only in the index
                // 0 or 1.
                var t1 = first as MutableState<ChuteRuntimeSnapshot>
                var t2 = second as MutableState<ChuteRuntimeSnapshot>
                var lambda = third as ChuteLicenseGate
                val controlsDisabled = flag
                val ctx = fourth as Context

                val s1 = StringResources.get(R.string.dash_toggle_mitm, composer)
                val v1 = t1.value.mitmEnabled
                val s2 = !controlsDisabled
                val l1 = TunnelToggleLambda(lambda, ctx, t2, 0)
                SwitchRow(s1, v1, s2, l1, composer, 0)

                val s3 = StringResources.get(R.string.dash_toggle_record_traffic, composer)
                val v2 = t1.value.dumpEnabled
                val l2 = TunnelToggleLambda(lambda, ctx, t2, 1)
                SwitchRow(s3, v2, s2, l2, composer, 0)
            }
        }
    }
}
