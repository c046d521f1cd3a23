package app.ui

import androidx.compose.foundation.layout.FillElement

import com.calreza.chute.R

/**
 * Wraps a nullable label text and a kind selector; invoke picks one of nine branches by kind, and
 * each branch hands a string to r0.v5_2.b along with its own styling and trailing integer
 * arguments.
 */
class ButtonLabelLambda(
    @JvmField val text: String?,
    @JvmField val kind: Int,
) : di.f_2<Any?, Any?, Any?, Any?> {
    /**
     * The scope argument is never read. composerArg must be a u0.p_2 and changedArg a Number,
     * otherwise a cast here throws before any branch runs.
     */
    override fun invoke(scope: Any?, composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as u0.p_2
        val changed = (changedArg as Number).toInt()
        when (kind) {
            0 -> {
                // Only bits 0x01 and 0x10 of changed are tested. For example, changed = 0x10 gives
                // 16, so if composer.C() returns true only composer.T() runs and no text is
                // emitted; changed = 0x11 gives 17 and always goes to the else branch.
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    val labelRes: Int
                    val groupKey: Int
                    // In this branch text picks the resource and is never shown itself. A true
                    // result from li.m_2.I(text) selects set_none_selected, and any other result
                    // selects set_none, each with its own fixed group key.
                    if (li.m_2.I(text)) {
                        labelRes = R.string.set_none_selected
                        groupKey = 856682817
                    } else {
                        labelRes = R.string.set_none
                        groupKey = 856684344
                    }
                    // The string passed here is the one a6.m_2.q resolves from the chosen group
                    // key and resource id, so group key and resource always change together.
                    r0.v5_2.b(
                        a6.m_2.q(composer, groupKey, labelRes, composer, false),
                        null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 0, 0, 131070,
                    )
                }
            }
            1 -> {
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    // Kind 1 shows text as given, with only the t2.k_2.d font weight set.
                    val fontWeight = t2.k_2.d
                    r0.v5_2.b(
                        text, null, 0L, 0L, fontWeight, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 196608, 0, 131038,
                    )
                }
            }
            2 -> {
                // Kind 2 has no changed-bits check, so it builds and emits its node on every call,
                // whatever changedArg holds.
                val fillWidth: FillElement = androidx.compose.foundation.layout.c_2.a
                // The same 8f value goes both to b_2.m as its fifth argument and to f0.e_2.a, so
                // changing spacing changes both.
                val spacing = 8f
                val modifier: g1.r_2 = androidx.compose.foundation.layout.b_2.j(
                    androidx.compose.foundation.a_2.b(
                        b6.u_2.b(
                            androidx.compose.foundation.layout.b_2.m(fillWidth, 0f, 0f, 0f, spacing, 7),
                            f0.e_2.a(spacing),
                        ),
                        n1.d0_2.c(1308604237),
                        n1.d0_2.a,
                    ),
                    11f,
                    6f,
                )
                val alignment: g1.i = g1.c_2.l
                val measurePolicy: z.f1_2 = z.d1_2.a(z.k_2.a, alignment, composer, 48)
                val compositeKeyHash = u0.b_2.q(composer)
                val localMap: u0.g1_2 = composer.l()
                val materialized: g1.r_2 = g1.a_2.c(modifier, composer)
                val nodeFactory: e2.i = e2.j.b
                // Row layout emitted inline: create or reuse the node, then apply policy, locals and modifier
                composer.d0()
                if (composer.R) {
                    composer.k(nodeFactory)
                } else {
                    composer.n0()
                }
                u0.b_2.x(e2.j.f, measurePolicy, composer)
                u0.b_2.x(e2.j.e, localMap, composer)
                val setHash: e2.h_2 = e2.j.g
                // q3.j.w runs only when composer.R is true or the stored value from composer.N()
                // differs from the hash read above. Otherwise the write is skipped.
                if (composer.R || composer.N() != compositeKeyHash) {
                    q3.j.w(compositeKeyHash, composer, compositeKeyHash, setHash)
                }
                u0.b_2.x(e2.j.d, materialized, composer)
                // Only this branch replaces a null text with an empty string. Every other branch
                // passes text to r0.v5_2.b as it is, null included.
                val label = text ?: ""
                r0.v5_2.b(
                    label, null, n1.d0_2.e(4294948685L), e9.m0.b(13), null, null, 0L, null, 0L, 2, false, 1, 0, null,
                    composer, 3456, 3120, 120818,
                )
                // composer.p(true) comes after the label call, so the text is emitted before this
                // call ends the branch.
                composer.p(true)
            }
            3 -> {
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    val color = n1.n_2.d_2
                    // Kind 3 fixes colour, a 14 size and the t2.k_2.f weight. Compared with kind
                    // 1, it also sets colour and size.
                    val fontSize = e9.m0.b(14)
                    val fontWeight = t2.k_2.f
                    r0.v5_2.b(
                        text, null, color, fontSize, fontWeight, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 200064, 0, 131026,
                    )
                }
            }
            4 -> {
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    // The colour is field s of the value composer.j returns for r0.a1_2.a. The
                    // cast throws if that value is not an r0.y0_2.
                    val color = (composer.j(r0.a1_2.a) as r0.y0_2).s
                    val fontSize = e9.m0.b(13)
                    val padded: g1.r_2 = androidx.compose.foundation.layout.b_2.i(g1.o_2.a, 16f)
                    r0.v5_2.b(
                        text, padded, color, fontSize, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 3120, 0, 131056,
                    )
                }
            }
            5 -> {
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    // text is the only format argument for el_no_entries_match. Colour, size and
                    // 16f padding match kind 4, but here the formatted message is shown instead of
                    // the raw text.
                    val message = dg.g_2.d(R.string.el_no_entries_match, arrayOf<Any?>(text), composer)
                    val color = (composer.j(r0.a1_2.a) as r0.y0_2).s
                    val fontSize = e9.m0.b(13)
                    r0.v5_2.b(
                        message, androidx.compose.foundation.layout.b_2.i(g1.o_2.a, 16f), color, fontSize,
                        null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 3120, 0, 131056,
                    )
                }
            }
            6 -> {
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    // Kind 6 reads field w of the same r0.y0_2 value, whereas kinds 4 and 5 read
                    // field s, and it uses a smaller size of 12.
                    val color = (composer.j(r0.a1_2.a) as r0.y0_2).w
                    val fontSize = e9.m0.b(12)
                    r0.v5_2.b(
                        text, null, color, fontSize, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 3072, 0, 131058,
                    )
                }
            }
            7 -> {
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    // Kind 7 passes text with no colour, size, weight or modifier set.
                    r0.v5_2.b(
                        text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 0, 0, 131070,
                    )
                }
            }
            else -> {
                // Any kind outside 0 to 7, such as -1 or 8, ends up here and gets size 16 with the
                // t2.k_2.f weight.
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    val fontWeight = t2.k_2.f
                    val fontSize = e9.m0.b(16)
                    r0.v5_2.b(
                        text, null, 0L, fontSize, fontWeight, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 199680, 0, 131030,
                    )
                }
            }
        }
        // Every branch, including the one that only calls composer.T(), reaches this single return
        // of oh.x_2.a.
        return oh.x_2.a
    }
}
