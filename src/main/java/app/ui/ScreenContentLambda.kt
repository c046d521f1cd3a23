/*
 * Composable body chosen by switchId, which casts five captured values per branch and emits them
 * against the composer passed as the first argument. Branch 0 lays out the app list screen with a
 * top bar, a body and a dialog that receives an ActivityActionLambda kept in the composer. Any
 * other id builds a column form with four text fields and an HTTPS switch, each bound to a u0.v0_2
 * holder through a cached StateSetter. Both branches skip all work when the low two bits of the
 * changed flags are 2 and composer.C() is true, calling only composer.T().
 */
package app.ui

import androidx.compose.foundation.layout.FillElement
import com.calreza.chute.AppListActivity
import dialogs.ScreenDialog
import forms.FormLabels
import settings.AppSettings
import config.SettingsStore
import state.StateSetter

/**
 * The five slots hold different types per branch: for 0 they are the activity, a b.g0_2,
 * ScreenState, SettingsStore and AppSettings; for any other id they are five u0.v0_2 holders.
 */
class ScreenContentLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val switchId: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(rawComposer: Any?, changed: Any?): Any? = when (switchId) {
        0 -> {
            val composer = rawComposer as u0.p_2
            val flags = (changed as Number).toInt()
            val chute = first as AppListActivity
            // With flags 6, the test 6 and 3 gives 2, so only T() runs when C() is true; flags 7
            // or 4 give 3 or 0 and force the full body.
            if ((flags and 3) == 2 && composer.C()) {
                composer.T()
            } else {
                val colorSchemeLocal = r0.a1_2.a
                val background = androidx.compose.foundation.a_2.b(
                    g1.o_2.a,
                    (composer.j(colorSchemeLocal) as r0.y0_2).n,
                    n1.d0_2.a,
                )
                // Field n of the same colour scheme is read twice, once for the background
                // modifier and once as the container colour, so the two match.
                val containerColor = (composer.j(colorSchemeLocal) as r0.y0_2).n
                // The top bar receives the b.g0_2 value, and the body receives ScreenState,
                // SettingsStore, AppSettings and the activity.
                l0.l0_2.a(
                    background,
                    null,
                    c1.k_2.d(
                        1243795160,
                        TopBarLambda(second as b.g0_2, 1),
                        composer,
                    ),
                    null, null, null, 0, false, null, 0f, 0L, 0L, 0L,
                    containerColor, 0L,
                    c1.k_2.d(
                        1912659281,
                        ScreenBodyLambda(third as ScreenState, fourth as SettingsStore, fifth as AppSettings, chute, 1),
                        composer,
                    ),
                    composer, 384,
                )
                val navigator = chute.dialogState
                composer.Z(-1252621111)
                val needed = composer.f(chute)
                var existing = composer.N()
                // A fresh ActivityActionLambda is built only when f(chute) is true or N() returns
                // the u0.l_2.a marker, and k0 stores it for later passes; otherwise the held
                // instance is reused.
                if (needed || existing === u0.l_2.a) {
                    existing = ActivityActionLambda(0, chute)
                    composer.k0(existing)
                }
                @Suppress("UNCHECKED_CAST")
                val holder = existing as () -> Unit
                // Pairs with the Z(-1252621111) above; each Z in this file is matched by exactly
                // one p(false).
                composer.p(false)
                // The dialog is driven by the activity's dialogState and receives the cached
                // lambda together with ScreenSingletons.dialogContent.
                ScreenDialog.show(navigator, holder, null, ScreenSingletons.dialogContent, composer, 3072, 4)
            }
            Unit
        }
        else -> {
            val composer = rawComposer as u0.p_2
            // Uses the same skip test as branch 0, on the low two bits of the changed flags.
            if (((changed as Number).toInt() and 3) == 2 && composer.C()) {
                composer.T()
            } else {
                val spacing = z.h_2(8)
                val name = first as u0.v0_2
                val force = second as u0.v0_2
                val tunnel = third as u0.v0_2
                val chain = fourth as u0.v0_2
                val module = fifth as u0.v0_2
                // Column node: spaced vertical arrangement
                val columnPolicy = z.r_2.a(spacing, g1.c_2.n, composer, 6)
                val columnKeyHash = u0.b_2.q(composer)
                val columnLocals = composer.l()
                val columnModifier = g1.a_2.c(g1.o_2.a, composer)
                val nodeFactory = e2.j.b
                // Node emission runs in this order: d0(), then k(nodeFactory) when R is true or
                // n0() otherwise, then measure policy, locals, key hash and modifier through the
                // e2.j setters. The row below repeats the same sequence.
                composer.d0()
                if (composer.R) {
                    composer.k(nodeFactory)
                } else {
                    composer.n0()
                }
                val setMeasurePolicy = e2.j.f
                u0.b_2.x(setMeasurePolicy, columnPolicy, composer)
                val setLocals = e2.j.e
                u0.b_2.x(setLocals, columnLocals, composer)
                val setKeyHash = e2.j.g
                // The key hash is written only when R is true or N() differs from it, so an
                // unchanged hash is not written again.
                if (composer.R || composer.N() != columnKeyHash) {
                    q3.j.w(columnKeyHash, composer, columnKeyHash, setKeyHash)
                }
                val setModifier = e2.j.d
                u0.b_2.x(setModifier, columnModifier, composer)
                // Each field reads its holder's value as String, so a non-String value throws
                // ClassCastException.
                val nameText = name.value as String
                val element: FillElement = androidx.compose.foundation.layout.c_2.a
                composer.Z(1750302053)
                // The StateSetter is created only when N() yields the u0.l_2.a marker and is then
                // kept through k0. No f() input check is made here, so the cached setter is reused
                // whenever the slot is already filled.
                var nameUpdater = composer.N()
                if (nameUpdater === u0.l_2.a) {
                    // The second StateSetter argument differs per field: 15 to 18 for the text
                    // fields and 19 for the switch.
                    nameUpdater = StateSetter(name, 15)
                    composer.k0(nameUpdater)
                }
                @Suppress("UNCHECKED_CAST")
                val nameEmitter = nameUpdater as (String) -> Unit
                composer.p(false)
                // All four fields share the FillElement modifier and identical flag arguments;
                // only the text, the setter and the FormLabels label differ.
                r0.i3_2.a(
                    nameText,
                    nameEmitter,
                    element,
                    false,
                    null,
                    FormLabels.firstFieldLabel,
                    null, null, null,
                    false,
                    null, null, null,
                    true, 0, 0, null, null,
                    composer,
                    1573296, 12582912, 8257464,
                )
                val forceText = force.value as String
                composer.Z(1750312101)
                var forceUpdater = composer.N()
                if (forceUpdater === u0.l_2.a) {
                    forceUpdater = StateSetter(force, 16)
                    composer.k0(forceUpdater)
                }
                @Suppress("UNCHECKED_CAST")
                val forceEmitter = forceUpdater as (String) -> Unit
                composer.p(false)
                r0.i3_2.a(
                    forceText,
                    forceEmitter,
                    element,
                    false,
                    null,
                    FormLabels.secondFieldLabel,
                    null, null, null,
                    false,
                    null, null, null,
                    true, 0, 0, null, null,
                    composer,
                    1573296, 12582912, 8257464,
                )
                val tunnelText = tunnel.value as String
                composer.Z(1750322191)
                var tunnelUpdater = composer.N()
                if (tunnelUpdater === u0.l_2.a) {
                    tunnelUpdater = StateSetter(tunnel, 17)
                    composer.k0(tunnelUpdater)
                }
                @Suppress("UNCHECKED_CAST")
                val tunnelEmitter = tunnelUpdater as (String) -> Unit
                composer.p(false)
                r0.i3_2.a(
                    tunnelText,
                    tunnelEmitter,
                    element,
                    false,
                    null,
                    FormLabels.thirdFieldLabel,
                    null, null, null,
                    false,
                    null, null, null,
                    true, 0, 0, null, null,
                    composer,
                    1573296, 12582912, 8257464,
                )
                val chainText = chain.value as String
                composer.Z(1750333607)
                var chainUpdater = composer.N()
                if (chainUpdater === u0.l_2.a) {
                    chainUpdater = StateSetter(chain, 18)
                    composer.k0(chainUpdater)
                }
                @Suppress("UNCHECKED_CAST")
                val chainEmitter = chainUpdater as (String) -> Unit
                composer.p(false)
                r0.i3_2.a(
                    chainText,
                    chainEmitter,
                    element,
                    false,
                    null,
                    FormLabels.fourthFieldLabel,
                    null, null, null,
                    false,
                    null, null, null,
                    true, 0, 0, null, null,
                    composer,
                    1573296, 12582912, 8257464,
                )
                // Row node: "HTTPS" label with its switch
                val rowModifier = androidx.compose.foundation.layout.c_2.d(element, 48)
                val center = g1.c_2.l
                val rowPolicy = z.d1_2.a(z.k_2.f, center, composer, 54)
                val rowKeyHash = u0.b_2.q(composer)
                val rowLocals = composer.l()
                val rowMaterialized = g1.a_2.c(rowModifier, composer)
                composer.d0()
                if (composer.R) {
                    composer.k(nodeFactory)
                } else {
                    composer.n0()
                }
                u0.b_2.x(setMeasurePolicy, rowPolicy, composer)
                u0.b_2.x(setLocals, rowLocals, composer)
                if (composer.R || composer.N() != rowKeyHash) {
                    q3.j.w(rowKeyHash, composer, rowKeyHash, setKeyHash)
                }
                u0.b_2.x(setModifier, rowMaterialized, composer)
                // The HTTPS label takes colour q from the same scheme and size value e9.m0.b(14).
                r0.v5_2.b(
                    "HTTPS", null, (composer.j(r0.a1_2.a) as r0.y0_2).q, e9.m0.b(14), null, null, 0L, null, 0L,
                    0, false, 0, 0, null, composer, 3078, 0, 131058,
                )
                // The switch reads module as Boolean and writes back through StateSetter 19.
                val toggled = module.value as Boolean
                composer.Z(1074416293)
                var toggleUpdater = composer.N()
                if (toggleUpdater === u0.l_2.a) {
                    toggleUpdater = StateSetter(module, 19)
                    composer.k0(toggleUpdater)
                }
                @Suppress("UNCHECKED_CAST")
                val toggleEmitter = toggleUpdater as (Boolean) -> Unit
                composer.p(false)
                androidx.compose.material3.a_2.a(toggled, toggleEmitter, null, false, null, composer, 48, 124)
                // These two calls match, innermost first, the d0() openings made for the row and
                // then for the column.
                composer.p(true)
                composer.p(true)
            }
            Unit
        }
    }
}
