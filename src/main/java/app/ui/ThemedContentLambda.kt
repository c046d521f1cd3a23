/*
 * Builds six composable content blocks, picked by kind, from one shared title value and a compact
 * flag. Kinds 0 to 4 each pass title as a no-argument function, together with !compact and a
 * button content, to r0.s3_2.i. They differ only in that content, either made from
 * ActionButtonContent(compact, n) under its own integer key or taken from a shared ScaffoldIcons
 * or MenuIcons field. The remaining kind lays out a row holding an indicator, a spacer and the
 * title as text, with sizes and text style chosen by compact. Every branch may skip drawing
 * depending on its second argument, and all of them return Unit.
 */
package app.ui

/**
 * title must be a () -> Unit for kinds 0 to 4 and a String for any other kind; a mismatch throws
 * ClassCastException at the cast.
 */
class ThemedContentLambda(val kind: Int, val title: Any?, val compact: Boolean) : (Any?, Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                val composer = p1 as u0.p_2
                // Drawing is skipped, with only T() called, when the low two bits of the second
                // argument equal 2 and C() is true. For example, 6 gives 6 and 3 = 2 and may skip,
                // while 7 gives 3 and always draws. Every branch repeats this test.
                if (((p2 as Number).toInt() and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    r0.s3_2.i(
                        title as () -> Unit,
                        null,
                        !compact,
                        null,
                        null,
                        null,
                        c1.k_2.d(79110823, ActionButtonContent(compact, 0), composer),
                        composer,
                        805306368,
                        506
                    )
                }
                return Unit
            }
            1 -> {
                val composer = p1 as u0.p_2
                if (((p2 as Number).toInt() and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    r0.s3_2.i(
                        title as () -> Unit,
                        null,
                        !compact,
                        null,
                        null,
                        null,
                        ScaffoldIcons.buttonContent,
                        composer,
                        805306368,
                        506
                    )
                }
                return Unit
            }
            2 -> {
                val composer = p1 as u0.p_2
                if (((p2 as Number).toInt() and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    r0.s3_2.i(
                        title as () -> Unit,
                        null,
                        !compact,
                        null,
                        null,
                        null,
                        c1.k_2.d(824973700, ActionButtonContent(compact, 3), composer),
                        composer,
                        805306368,
                        506
                    )
                }
                return Unit
            }
            3 -> {
                val composer = p1 as u0.p_2
                if (((p2 as Number).toInt() and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    r0.s3_2.i(
                        title as () -> Unit,
                        null,
                        !compact,
                        null,
                        null,
                        null,
                        MenuIcons.primaryButtonContent,
                        composer,
                        805306368,
                        506
                    )
                }
                return Unit
            }
            4 -> {
                val composer = p1 as u0.p_2
                if (((p2 as Number).toInt() and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    r0.s3_2.i(
                        title as () -> Unit,
                        null,
                        !compact,
                        null,
                        null,
                        null,
                        MenuIcons.secondaryButtonContent,
                        composer,
                        805306368,
                        506
                    )
                }
                return Unit
            }
            else -> {
                val composer = p1 as u0.p_2
                if (((p2 as Number).toInt() and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    // Compact rows use padding 22 by 18 and full rows 28 by 24; further down, the
                    // indicator size is 34 against 40 and the spacer 12 against 14.
                    val horizontal = if (compact) 22f else 28f
                    val vertical = if (compact) 18f else 24f
                    val modifier = g1.o_2.a
                    val padded = androidx.compose.foundation.layout.b_2.j(modifier, horizontal, vertical)
                    val alignment = g1.c_2.p
                    val arrangement = z.k_2.e
                    val text = title as String
                    val rowPolicy = z.r_2.a(arrangement, alignment, composer, 54)
                    val compositeKey = u0.b_2.q(composer)
                    val locals = composer.l()
                    val materialized = g1.a_2.c(padded, composer)
                    val factory = e2.j.b
                    composer.d0()
                    // The layout node is created through k(factory) when R is true and through
                    // n0() otherwise, and the three x calls that follow run in both cases.
                    if (composer.R) {
                        composer.k(factory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.x(e2.j.f, rowPolicy, composer)
                    u0.b_2.x(e2.j.e, locals, composer)
                    val setKey = e2.j.g
                    // q3.j.w runs when R is true or when N() no longer equals the key read earlier
                    // in this branch.
                    if (composer.R || composer.N() != compositeKey) {
                        q3.j.w(compositeKey, composer, compositeKey, setKey)
                    }
                    u0.b_2.x(e2.j.d, materialized, composer)
                    val indicatorModifier =
                        androidx.compose.foundation.layout.c_2.j(modifier, if (compact) 34f else 40f)
                    val colorScheme = r0.a1_2.a
                    // The indicator gets the scheme's a colour twice, once at full strength and
                    // once at alpha 0.12, with 3f as its third argument.
                    r0.o3_2.a(
                        indicatorModifier,
                        (composer.j(colorScheme) as r0.y0_2).a,
                        3f,
                        n1.n_2.b((composer.j(colorScheme) as r0.y0_2).a, 0.12F),
                        1,
                        composer,
                        384,
                        0
                    )
                    z.d.d(androidx.compose.foundation.layout.c_2.d(modifier, if (compact) 12f else 14f), composer)
                    val style: p2.m0
                    // Compact titles take style k from the r0.b6_2.a value, full ones take style
                    // i. Each arm passes its own key to Z before reading the style, and p(false)
                    // follows both.
                    if (compact) {
                        composer.Z(-373000169)
                        style = (composer.j(r0.b6_2.a) as r0.a6_2).k
                    } else {
                        composer.Z(-372998857)
                        style = (composer.j(r0.b6_2.a) as r0.a6_2).i
                    }
                    composer.p(false)
                    val weight = t2.k_2.d
                    // The title colour is the scheme's q colour at alpha 0.82.
                    r0.v5_2.b(
                        text,
                        null,
                        n1.n_2.b((composer.j(colorScheme) as r0.y0_2).q, 0.82F),
                        0L,
                        weight,
                        null,
                        0L,
                        a3.k_2(3),
                        0L,
                        0,
                        false,
                        0,
                        0,
                        style,
                        composer,
                        196608,
                        0,
                        64986
                    )
                    composer.p(true)
                }
                return Unit
            }
        }
    }
}
