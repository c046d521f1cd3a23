/*
 * Renders the body of a configuration dialog, choosing its content by mode and drawing every
 * string from the one ChuteConfigurationDocument passed in. Mode 0 shows a formatted message with
 * the rule table row count. Mode 2 shows a delete confirmation naming the file, and mode 4 shows
 * the error summary with a resource fallback. Modes 1 and 3 build an 8dp-spaced column holding the
 * file name plus further lines, and any other mode shows only the file name. Every branch first
 * tests the same condition on p2 and p1.C(), and when it holds, calls only p1.T().
 */
package app.ui

import app.chute.core.ChuteConfigurationDocument
import com.calreza.chute.R

/**
 * mode is fixed at construction, so one instance always takes the same branch, while config's
 * values are read again on each invoke.
 */
class ConfigurationDialogContent(
    val config: ChuteConfigurationDocument,
    val mode: Int,
) : Function2<u0.p_2, Int, Unit> {
    override fun invoke(
        p1: u0.p_2,
        p2: Int
    ) {
        // This is read before the when but used only by the column branches 1 and 3, where it is
        // passed to g1.a_2.c.
        val modifierCompanion = g1.o_2.a
        when (mode) {

            0 -> {
                // When p2's low two bits equal 2 and p1.C() is true, only p1.T() runs; for
                // example, p2 = 3 gives 3 and 3 = 3, which is not 2, so the message is emitted.
                if ((p2 and 0x3) == 0x2 && p1.C()) {
                    p1.T()
                } else {
                    // The row count goes through e9.b8_2.a before formatting, so the placeholder
                    // receives that result rather than the raw Int.
                    val message = dg.g_2.d(
                        R.string.cfg_large_rule_table_message,
                        arrayOf<Any?>(e9.b8_2.a(config.ruleTableRowCount)),
                        p1
                    )
                    r0.v5_2.b(message, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, p1, 0, 0, 131070)
                }
            }
            1 -> {
                if ((p2 and 0x3) == 0x2 && p1.C()) {
                    p1.T()
                } else {
                    // Column with 8dp spacing, emitted as a layout node
                    val columnPolicy = z.r_2.a(z.h_2(8.0f), g1.c_2.n, p1, 6)
                    // The column node is set up in a fixed order: p1.d0(), then p1.k(constructor)
                    // when p1.R is true or p1.n0() otherwise, then the measure policy, local map,
                    // hash and modifier setters.
                    val compositeKeyHash = u0.b_2.q(p1)
                    val localMap = p1.l()
                    val modifier = g1.a_2.c(modifierCompanion, p1)
                    val constructor = e2.j.b
                    p1.d0()
                    if (p1.R) {
                        p1.k(constructor)
                    } else {
                        p1.n0()
                    }
                    u0.b_2.x(e2.j.f, columnPolicy, p1)
                    u0.b_2.x(e2.j.e, localMap, p1)
                    val setCompositeKeyHash = e2.j.g
                    // The hash setter runs only when p1.R is true or the value from p1.N() differs
                    // from compositeKeyHash, so an unchanged hash skips it.
                    if (p1.R || p1.N() != compositeKeyHash) {
                        q3.j.w(compositeKeyHash, p1, compositeKeyHash, setCompositeKeyHash)
                    }
                    u0.b_2.x(e2.j.d, modifier, p1)
                    // The name line differs from the body lines in three arguments (2, 1, and 3120
                    // with 120830 instead of 0, 0, and 0 with 131070), so it is configured
                    // differently from the messages below it.
                    r0.v5_2.b(config.fileName, null, 0L, 0L, null, null, 0L, null, 0L, 2, false, 1, 0, null, p1, 0, 3120, 120830)
                    // A valid document shows its policy summary and an invalid one shows its error
                    // summary in the same second line.
                    val message3 = if (config.isValid()) config.policySummary() else config.errorSummary()
                    r0.v5_2.b(
                        message3,
                        null,
                        0L,
                        0L,
                        null,
                        null,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        p1,
                        0,
                        0,
                        131070
                    )
                    // p1.Z(1194839897) is matched by the p1.p(false) after the if, and both run
                    // whether or not the managed line is emitted; dropping either one breaks that
                    // pairing.
                    p1.Z(1194839897)
                    if (config.isManaged()) {
                        // Only the first managed token is shown; a null list and an empty list
                        // both give null here, which the format argument below turns into an empty
                        // string.
                        val manager = config.managedTokens()?.firstOrNull()
                        r0.v5_2.b(
                            dg.g_2.d(
                                R.string.cfg_managed_by_description,
                                arrayOf<Any?>(manager ?: ""),
                                p1
                            ),
                            null,
                            0L,
                            0L,
                            null,
                            null,
                            0L,
                            null,
                            0L,
                            0,
                            false,
                            0,
                            0,
                            null,
                            p1,
                            0,
                            0,
                            131070
                        )
                    }
                    p1.p(false)
                    // This final p1.p(true) follows the p1.d0() that started the column, so all
                    // three text calls sit between them.
                    p1.p(true)
                }
            }
            2 -> {
                if ((p2 and 0x3) == 0x2 && p1.C()) {
                    p1.T()
                } else {
                    // The file name, not the row count, fills the cfg_delete_confirmation
                    // placeholder.
                    val message4 = dg.g_2.d(R.string.cfg_delete_confirmation, arrayOf<Any?>(config.fileName), p1)
                    r0.v5_2.b(message4, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, p1, 0, 0, 131070)
                }
            }
            3 -> {
                if ((p2 and 0x3) == 0x2 && p1.C()) {
                    p1.T()
                } else {
                    // Column with 8dp spacing, emitted as a layout node
                    val columnPolicy = z.r_2.a(z.h_2(8.0f), g1.c_2.n, p1, 6)
                    val compositeKeyHash = u0.b_2.q(p1)
                    val localMap = p1.l()
                    val modifier = g1.a_2.c(modifierCompanion, p1)
                    val constructor = e2.j.b
                    p1.d0()
                    if (p1.R) {
                        p1.k(constructor)
                    } else {
                        p1.n0()
                    }
                    u0.b_2.x(e2.j.f, columnPolicy, p1)
                    u0.b_2.x(e2.j.e, localMap, p1)
                    val setCompositeKeyHash = e2.j.g
                    if (p1.R || p1.N() != compositeKeyHash) {
                        q3.j.w(compositeKeyHash, p1, compositeKeyHash, setCompositeKeyHash)
                    }
                    u0.b_2.x(e2.j.d, modifier, p1)
                    r0.v5_2.b(config.fileName, null, 0L, 0L, null, null, 0L, null, 0L, 2, false, 1, 0, null, p1, 0, 3120, 120830)
                    // cfg_edit_mode_description is resolved with dg.g_2.c and no argument array,
                    // unlike the formatted messages built with dg.g_2.d.
                    r0.v5_2.b(
                        dg.g_2.c(R.string.cfg_edit_mode_description, p1),
                        null,
                        0L,
                        0L,
                        null,
                        null,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        p1,
                        0,
                        0,
                        131070
                    )
                    // Unlike mode 1, this branch has no p1.Z and p1.p(false) pair, so only the
                    // closing p1.p(true) follows the two text lines.
                    p1.p(true)
                }
            }
            4 -> {
                if ((p2 and 0x3) == 0x2 && p1.C()) {
                    p1.T()
                } else {
                    // The error summary is read between p1.Z and p1.p(false); a blank summary,
                    // such as one made only of spaces, is replaced by the
                    // cfg_invalid_configuration_message text rather than shown as is.
                    p1.Z(1986839235)
                    val message5 = config.errorSummary()
                    val stringRes3 = if (message5.isBlank()) {
                        dg.g_2.c(R.string.cfg_invalid_configuration_message, p1)
                    } else {
                        message5
                    }
                    p1.p(false)
                    r0.v5_2.b(stringRes3, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, p1, 0, 0, 131070)
                }
            }
            else -> {
                if ((p2 and 0x3) == 0x2 && p1.C()) {
                    p1.T()
                } else {
                    // Modes outside 0 to 4, such as 5 or -1, land here and use the same arguments
                    // as the name line in the column branches.
                    val fileName = config.fileName
                    r0.v5_2.b(
                        fileName,
                        null,
                        0L,
                        0L,
                        null,
                        null,
                        0L,
                        null,
                        0L,
                        2,
                        false,
                        1,
                        0,
                        null,
                        p1,
                        0,
                        3120,
                        120830
                    )
                }
            }
        }
    }


}
