/*
 * Draws the app-list header card: a column holding a row with a mode-dependent title and a
 * formatted selected count, followed by a mode-dependent description only when selectedOnly is
 * false. It is a three-argument function object. Its invoke casts the second argument to u0.p_2
 * and the third to an Int flag set. It then either skips all work or emits the layout. The four
 * constructor values are read on every invoke and never changed.
 */
package app.ui

import com.calreza.chute.R
import config.AppListMode

// Header card content of the app list.
class AppListCardContent(
    val paddingState: u0.i2,
    val selectedOnly: Boolean,
    val mode: AppListMode,
    val selectedCount: Int
) : (Any?, Any?, Any?) -> Any? {
    /**
     * scopeArg is cast only as a type check and is not used afterwards; changedArg must be a
     * Number, or the cast throws ClassCastException.
     */
    override fun invoke(scopeArg: Any?, composerArg: Any?, changedArg: Any?): Any? {
        scopeArg as z.t_2
        val composer = composerArg as u0.p_2
        val changed = (changedArg as Number).toInt()
        // Masking with 0x11 keeps bits 0 and 4. A flag value of 16 yields 16, and if composer.C()
        // also returns true, only composer.T() runs. A value of 17 yields 17 and always builds the
        // card.
        if ((changed and 0x11) == 16 && composer.C()) {
            composer.T()
        } else {
            val horizontalPadding = 18f
            // Horizontal padding is fixed at 18f, while the vertical one is read from
            // paddingState.value on every invoke.
            val verticalPadding = (paddingState.value as b3.f_2).a
            val modifier = g1.o_2.a
            val paddedModifier = androidx.compose.foundation.layout.b_2.j(modifier, horizontalPadding, verticalPadding)
            val columnPolicy = z.r_2.a(z.k_2.c, g1.c_2.n, composer, 0)
            val columnKeyHash = u0.b_2.q(composer)
            val columnLocals = composer.l()
            val columnModifier = g1.a_2.c(paddedModifier, composer)
            val nodeFactory = e2.j.b
            // The column and the row below are set up in the same fixed order: node creation
            // chosen by composer.R, then measure policy, locals, key hash (written only when
            // composer.R is true or the read-back value differs) and modifier.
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
            if (composer.R || composer.N() != columnKeyHash) {
                q3.j.w(columnKeyHash, composer, columnKeyHash, setKeyHash)
            }
            val setModifier = e2.j.d
            u0.b_2.x(setModifier, columnModifier, composer)
            val fillWidth = androidx.compose.foundation.layout.c_2.a
            val centerVertically = g1.c_2.l
            val rowPolicy = z.d1_2.a(z.k_2.f, centerVertically, composer, 54)
            val rowKeyHash = u0.b_2.q(composer)
            val rowLocals = composer.l()
            val rowModifier = g1.a_2.c(fillWidth, composer)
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
            u0.b_2.x(setModifier, rowModifier, composer)
            val excludeMode = AppListMode.EXCLUDE_SELECTED
            val headerRes: Int
            // Only EXCLUDE_SELECTED gives the blacklist header; every other mode gets the proxy
            // header. The description below repeats the same test.
            if (mode == excludeMode) {
                composer.Z(-1231105469)
                headerRes = R.string.applist_header_blacklist
            } else {
                composer.Z(-1231103713)
                headerRes = R.string.applist_header_proxy
            }
            val header = dg.g_2.c(headerRes, composer)
            composer.p(false)
            val headerStyle: p2.m0
            // selectedOnly switches between typography fields h and g, each branch under its own
            // integer key passed to composer.Z.
            if (selectedOnly) {
                composer.Z(-1231100131)
                headerStyle = (composer.j(r0.b6_2.a) as r0.a6_2).h
            } else {
                composer.Z(-1231098788)
                headerStyle = (composer.j(r0.b6_2.a) as r0.a6_2).g
            }
            composer.p(false)
            val headerWeight = t2.k_2.f
            val colorSchemeLocal = r0.a1_2.a
            r0.v5_2.b(
                header, null, (composer.j(colorSchemeLocal) as r0.y0_2).d, 0L, headerWeight, null, 0L, null, 0L, 0,
                false, 1, 0, headerStyle, composer, 196608, 3072, 57306
            )
            // selectedCount is the single format argument; for example, 3 is substituted into
            // applist_selected_count.
            val countText = dg.g_2.d(R.string.applist_selected_count, arrayOf<Any?>(selectedCount), composer)
            val typographyLocal = r0.b6_2.a
            val countStyle = (composer.j(typographyLocal) as r0.a6_2).m
            r0.v5_2.b(
                countText, null, (composer.j(colorSchemeLocal) as r0.y0_2).a, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, countStyle, composer, 0, 0, 65530
            )
            composer.p(true)
            composer.Z(460622815)
            // The description and the 6f element before it are composed only when selectedOnly is
            // false, so a selected-only card shows just the title row.
            if (!selectedOnly) {
                z.d.d(androidx.compose.foundation.layout.c_2.d(modifier, 6f), composer)
                val description: String
                if (mode == excludeMode) {
                    composer.Z(1394562704)
                    description = dg.g_2.c(R.string.applist_desc_blacklist, composer)
                    composer.p(false)
                } else {
                    composer.Z(1394662772)
                    description = dg.g_2.c(R.string.applist_desc_proxy, composer)
                    composer.p(false)
                }
                val descriptionStyle = (composer.j(typographyLocal) as r0.a6_2).k
                r0.v5_2.b(
                    description, null, n1.n_2.b((composer.j(colorSchemeLocal) as r0.y0_2).d, 0.76f), 0L, null,
                    null, 0L, null, 0L, 0, false, 0, 0, descriptionStyle, composer, 0, 0, 65530
                )
            }
            composer.p(false)
            composer.p(true)
        }
        return Unit
    }
}
