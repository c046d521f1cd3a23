/*
 * Holds up to five captured values and, when invoked with two arguments, passes them with those
 * arguments to the target that kind selects. Each slot is cast to that target's parameter type.
 * Three constructors fill the same slots: the general one takes kind explicitly, one fixes kind 3,
 * and one fixes kind 0. Their parameter orders differ from the slot order, so the parameter names,
 * not their positions, decide which slot each value lands in. For every kind except 0, the second
 * call argument is ignored and the result is Unit.
 */
package com.CalreZa.KLNEKit.Controller

import com.calreza.chute.AboutActivity
import com.calreza.chute.GeoIpDatabaseActivity
import app.converter.StructuredConfigurationDraft
import app.chute.core.ChuteConfigurationDocument
import app.editor.ConnectionPoolDraft
import kotlin.jvm.internal.x_2
import app.util2.ConfigScreens
import app.util2.DashboardUi
import screens.KLConfigDocEntrySchemaTable
import screens.KLConfigDocTuning
import app.settings.FormComponents
import tunnel.SpacingTokens
import u0.b_2
import u0.p_2

// Two-argument callback that forwards its captured values and its arguments to one function
// chosen by kind:
//   kind 0: KLDiagnosticBundle.addTruncatedEntry
//   kind 1: KLConfigDocTuning.connectionPoolSection
//   kind 2: KLConfigDocEntrySchemaTable.showEntryEditor
//   kind 3: FormComponents.SelectFieldWithDefaults
//   kind 4: DashboardUi.tunnelDetailScreen
//   kind 5: AboutActivity.ListSection
//   kind 6: ConfigScreens.ConfigDropdownMenu
//   kind 7: GeoIpDatabaseActivity.DatabaseScreen
class OwnerAction private constructor(
    val kind: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
) : Function2<Any?, Any?, Any?> {

    /**
     * Here the fourth slot is typed Function<*>?, so any kind built through this constructor
     * receives a function or null in that slot.
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Function<*>?,
        fifth: Any?,
        changed: Int,
        kind: Int,
    ) : this(kind, first, second, third, fourth, fifth)

    /**
     * Kind 3: the second parameter fills slot third and the third fills slot second, matching
     * SelectFieldWithDefaults, which reads third before second.
     */
    constructor(
        first: String?,
        third: String?,
        second: ArrayList<*>?,
        fourth: Function1<*, *>?,
        fifth: Function1<*, *>?,
        changed: Int,
    ) : this(3, first, second, third, fourth, fifth)

    /**
     * Kind 0: the fourth parameter fills slot fifth, the archive, and the fifth fills slot fourth,
     * matching the order addTruncatedEntry reads them.
     */
    constructor(
        first: x_2?,
        second: ArrayList<*>?,
        third: ArrayList<*>?,
        fifth: KLZipArchive?,
        fourth: ArrayList<*>?,
    ) : this(0, first, second, third, fourth, fifth)

    override fun invoke(p1: Any?, p2: Any?): Any? =
        when (kind) {
            // Only kind 0 uses p2 and returns the callee's own result. Both p1 and p2 must be
            // Strings.
            0 -> KLDiagnosticBundle.addTruncatedEntry(
                first as x_2,
                second as ArrayList<Pair<String, String>>, third as ArrayList<Pair<String, String>>,
                fifth as KLZipArchive, fourth as ArrayList<HashMap<String, String>>,
                p1 as String, p2 as String,
            )
            1 -> {
                // Kinds 1, 2, 3, 4 and 6 all end their call with p1 as a nullable p_2 followed by
                // b_2.C(1).
                KLConfigDocTuning.connectionPoolSection(
                    first as StructuredConfigurationDraft, second as Function1<Any?, Unit>, third as ConnectionPoolDraft,
                    fourth as Function1<Any?, Unit>, fifth as List<String>?, p1 as p_2?, b_2.C(1),
                )
                // Returning Unit keeps every branch except kind 0 yielding the same value,
                // whatever the callee returns.
                Unit
            }
            2 -> {
                KLConfigDocEntrySchemaTable.showEntryEditor(
                    first as String, second as String, third as List<String>?,
                    fourth as Function0<Unit>, fifth as Function2<List<String>, List<String>, Unit>, p1 as p_2?, b_2.C(1),
                )
                Unit
            }
            3 -> {
                FormComponents.SelectFieldWithDefaults(
                    first as String, third as String, second as ArrayList<String>,
                    fourth as Function1<Any?, Unit>, fifth as Function1<Any?, Unit>, p1 as p_2?, b_2.C(1),
                )
                Unit
            }
            4 -> {
                DashboardUi.tunnelDetailScreen(
                    first as SpacingTokens, second as Function1<Any?, Unit>, third as Function1<Any?, Unit>,
                    fourth as Function0<Unit>, fifth as Function1<Any?, Unit>, p1 as p_2?, b_2.C(1),
                )
                Unit
            }
            // Kind 5 calls a member of the captured AboutActivity, putting b_2.C(385) first and p1
            // last, unlike the static targets.
            5 -> {
                (first as AboutActivity).ListSection(
                    b_2.C(385), fourth as Function0<Unit>, fifth as Function1<Any?, Unit>,
                    third as String, second as ArrayList<String>, p1 as p_2?,
                )
                Unit
            }
            6 -> {
                // Kind 6 expects all four remaining slots to hold Function0 values.
                ConfigScreens.ConfigDropdownMenu(
                    first as ChuteConfigurationDocument, second as Function0<Unit>, third as Function0<Unit>,
                    fourth as Function0<Unit>, fifth as Function0<Unit>, p1 as p_2?, b_2.C(1),
                )
                Unit
            }
            else -> {
                (first as GeoIpDatabaseActivity).DatabaseScreen(
                    second as String, third as String, fourth as Function0<Unit>,
                    fifth as Function1<Any?, Unit>, p1 as p_2?, b_2.C(385),
                )
                // Any kind above 6, or a negative one, reaches this branch after calling
                // DatabaseScreen on the captured GeoIpDatabaseActivity; slot fifth must then be a
                // one-argument function.
                Unit
            }
        }
}
