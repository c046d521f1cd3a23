/*
 * Draws one of two layouts, and which one depends only on the constructor used: putting the list
 * second selects mode 0, and putting it first selects mode 1. Mode 0 passes
 * ContentColumnSingletons.title to u_2.a, together with an IconButtonSlot (mode 7) over header and
 * an ActionsSlot (mode 2) over items and footer. Mode 1 emits a layout node through the composer
 * and fills it with two t3_2.i calls, header first and footer second. Both modes take a p_2
 * composer plus an Int mask and return Unit.
 */
package ui

import actions.ActionsSlot
import buttons.IconButtonSlot
import c1.k_2
import e2.j
import g1.o_2
import q.f0_2
import r0.b1_2
import r0.b6_2
import r0.t3_2
import r0.u_2
import r0.z0_2
import shared.ButtonContents
import u0.p_2
import app.ui6.b0_2
import app.ui6.d1_2
import app.ui6.s1_2

/**
 * Mode 0 draws a top bar with a navigation icon and actions; mode 1 draws a column
 * with two buttons, the first enabled only while [items] is not empty.
 */
class ContentColumn private constructor(
    val mode: Int,
    val items: List<*>,
    val header: () -> Any?,
    val footer: () -> Any?
) : (Any?, Any?) -> Any? {
    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        when (mode) {
            0 -> {
                val composer: p_2 = p1 as p_2
                // The skip test passes only when the low two bits equal 2: a mask of 2 or 6 gives
                // 2, while 3 or 0 does not.
                if (((p2 as Number).toInt() and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    val modifier = g1.a_2.a(o_2.a, s1_2(3, 3))
                    val insets = b0_2()
                    val colors = b6_2.a((composer.j(b1_2.a) as z0_2).n, composer)
                    u_2.a(
                        ContentColumnSingletons.title,
                        modifier,
                        k_2.d(-1739470748, IconButtonSlot(7, header), composer),
                        k_2.d(-519619187, ActionsSlot(items, 2, footer), composer),
                        0.0F,
                        insets,
                        colors,
                        composer,
                        3462,
                        144
                    )
                }
                return Unit
            }

            else -> {
                val composer: p_2 = p1 as p_2
                if (((p2 as Number).toInt() and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    val measurePolicy = d1_2.a(z.k_2.a, g1.c_2.k, composer, 0)
                    val compositeKeyHash: Int = u0.b_2.r(composer)
                    val localMap = composer.l()
                    val modifier = g1.a_2.c(o_2.a, composer)
                    val factory = j.b
                    // Emit the layout node, then update its policy, locals, key hash and modifier.
                    composer.d0()
                    if (composer.R) {
                        composer.k(factory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.z(j.f, measurePolicy, composer)
                    u0.b_2.z(j.e, localMap, composer)
                    val setCompositeKeyHash = j.g
                    // The key hash is rewritten when composer.R is set or when the composer's N()
                    // value differs from the hash read above; an unchanged hash is left alone.
                    if (composer.R || composer.N() != compositeKeyHash) {
                        f0_2.v(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
                    }
                    u0.b_2.z(j.d, modifier, composer)
                    // Header's button receives hasItems in the slot where footer's receives a
                    // constant false, so an empty list makes both values false.
                    val hasItems: Boolean = !items.isEmpty()
                    t3_2.i(
                        header,
                        null,
                        hasItems,
                        null,
                        null,
                        null,
                        ButtonContents.primary,
                        composer,
                        805306368,
                        506
                    )
                    t3_2.i(
                        footer,
                        null,
                        false,
                        null,
                        null,
                        null,
                        ButtonContents.secondary,
                        composer,
                        805306368,
                        510
                    )
                    // Comes after both buttons, so both t3_2.i calls fall between composer.d0()
                    // and this call.
                    composer.p(true)
                }
                return Unit
            }
        }
    }


    /**
     * Header-first order; a call such as ContentColumn({..}, emptyList<Any>(), {..}) lands here
     * and builds the mode 0 top bar.
     */
    constructor(
        header: () -> Any?,
        items: List<*>,
        footer: () -> Any?
    ) : this(
        0,
        items,
        header,
        footer
    )

    /**
     * List-first order; a call such as ContentColumn(listOf(x), {..}, {..}) lands here and gives
     * header's button hasItems = true.
     */
    constructor(
        items: List<*>,
        header: () -> Any?,
        footer: () -> Any?
    ) : this(
        1,
        items,
        header,
        footer
    )


}
