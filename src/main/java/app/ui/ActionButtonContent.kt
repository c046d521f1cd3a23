/*
 * Supplies the label for a row of action buttons as a three-argument function. invoke casts its
 * arguments to a RowScope, a Composer and an int of flags. It skips the work when the flags and
 * composer allow; otherwise it picks one of two string resources by loading and passes that text,
 * with the composer, to r0.v5_2.b. Both fields are fixed at construction, so one instance always
 * chooses between the same two strings. Kinds 0 and 3 pass null in the fifth slot with 0 and
 * 131070 as trailing values, while every other kind passes t2.k_2.f with 196608 and 131038.
 */
package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import com.calreza.chute.R

// Button label content; [kind] selects the button and [loading] its busy text.
class ActionButtonContent(
    val loading: Boolean,
    val kind: Int,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Every branch returns Unit. p1 is cast to RowScope, p2 to Composer and p3 through Number to
     * Int, so a caller passing other types gets a ClassCastException before anything is emitted.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Kinds 0 to 6 have their own labels; any other value, including a negative one, falls to
        // the else branch and shows the remote connect pair.
        when (kind) {
            0 -> {
                val p1 = p1 as RowScope
                val p2 = p2 as Composer
                val p3 = (p3 as Number).toInt()
                // The group is skipped only when p3 masked with 17 equals exactly 16 and the
                // composer reports skipping. For p3 = 16 the mask gives 16, so skipping may apply;
                // p3 = 17 gives 17 and p3 = 0 gives 0, so both always reach the label call. Every
                // branch below opens with the same test.
                if ((p3 and 17) == 16 && p2.skipping) {
                    // Leaves what the composer already holds for this group in place, so neither
                    // the resource lookup nor r0.v5_2.b runs on this pass.
                    p2.skipToGroupEnd()
                } else {
                    // Kind 0 looks up cfg_loading or cfg_load through dg.g_2.c with the composer;
                    // every argument other than the text and the composer is left at null or zero.
                    r0.v5_2.b(
                        dg.g_2.c(if (loading) R.string.cfg_loading else R.string.cfg_load, p2),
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
                        p2,
                        0,
                        0,
                        131070,
                    )
                }
                return Unit
            }
            1 -> {
                val p1 = p1 as RowScope
                val p2 = p2 as Composer
                val p3 = (p3 as Number).toInt()
                if ((p3 and 17) == 16 && p2.skipping) {
                    p2.skipToGroupEnd()
                } else {
                    val text = if (loading) {
                        // Kind 1 gets its text from a6.m_2.q rather than dg.g_2.c. Each
                        // alternative passes its own integer constant along with the resource id
                        // and the composer.
                        a6.m_2.q(p2, -1575451279, R.string.lic_working, p2, false)
                    } else {
                        a6.m_2.q(p2, -1575449934, R.string.lic_register, p2, false)
                    }
                    // Unlike kind 0, this call passes t2.k_2.f in the fifth slot and 196608 and
                    // 131038 as trailing values; kinds 2, 4, 5, 6 and the default use the same
                    // three values.
                    r0.v5_2.b(
                        text,
                        null,
                        0L,
                        0L,
                        t2.k_2.f,
                        null,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        p2,
                        196608,
                        0,
                        131038,
                    )
                }
                return Unit
            }
            2 -> {
                val p1 = p1 as RowScope
                val p2 = p2 as Composer
                val p3 = (p3 as Number).toInt()
                if ((p3 and 17) == 16 && p2.skipping) {
                    p2.skipToGroupEnd()
                } else {
                    // Kind 2 shares the lic_working busy text with kind 1. It differs only in its
                    // idle text, lic_bind instead of lic_register, and in its two integer
                    // constants.
                    val text = if (loading) {
                        a6.m_2.q(p2, 176772938, R.string.lic_working, p2, false)
                    } else {
                        a6.m_2.q(p2, 176774279, R.string.lic_bind, p2, false)
                    }
                    r0.v5_2.b(
                        text,
                        null,
                        0L,
                        0L,
                        t2.k_2.f,
                        null,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        p2,
                        196608,
                        0,
                        131038,
                    )
                }
                return Unit
            }
            3 -> {
                val p1 = p1 as RowScope
                val p2 = p2 as Composer
                val p3 = (p3 as Number).toInt()
                if ((p3 and 17) == 16 && p2.skipping) {
                    p2.skipToGroupEnd()
                } else {
                    // Kind 3 builds its text like kind 1 but calls r0.v5_2.b with the same null
                    // fifth argument and trailing values as kind 0.
                    val text = if (loading) {
                        a6.m_2.q(p2, 1844088132, R.string.main_loading, p2, false)
                    } else {
                        a6.m_2.q(p2, 1844089505, R.string.main_load, p2, false)
                    }
                    r0.v5_2.b(
                        text,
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
                        p2,
                        0,
                        0,
                        131070,
                    )
                }
                return Unit
            }
            4 -> {
                val p1 = p1 as RowScope
                val p2 = p2 as Composer
                val p3 = (p3 as Number).toInt()
                if ((p3 and 17) == 16 && p2.skipping) {
                    p2.skipToGroupEnd()
                } else {
                    // Kinds 4, 5, 6 and the default go back to dg.g_2.c for the text while keeping
                    // the t2.k_2.f argument and trailing values of kinds 1 and 2.
                    r0.v5_2.b(
                        dg.g_2.c(
                            if (loading) {
                                R.string.ef_tailscale_diagnostics_loading
                            } else {
                                R.string.ef_tailscale_refresh_diagnostics
                            },
                            p2,
                        ),
                        null,
                        0L,
                        0L,
                        t2.k_2.f,
                        null,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        p2,
                        196608,
                        0,
                        131038,
                    )
                }
                return Unit
            }
            5 -> {
                val p1 = p1 as RowScope
                val p2 = p2 as Composer
                val p3 = (p3 as Number).toInt()
                if ((p3 and 17) == 16 && p2.skipping) {
                    p2.skipToGroupEnd()
                } else {
                    // Kind 5 switches between the verifying text and the verify-and-fetch-nodes
                    // text.
                    r0.v5_2.b(
                        dg.g_2.c(
                            if (loading) {
                                R.string.ef_tailscale_verifying
                            } else {
                                R.string.ef_tailscale_verify_fetch_nodes
                            },
                            p2,
                        ),
                        null,
                        0L,
                        0L,
                        t2.k_2.f,
                        null,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        p2,
                        196608,
                        0,
                        131038,
                    )
                }
                return Unit
            }
            6 -> {
                val p1 = p1 as RowScope
                val p2 = p2 as Composer
                val p3 = (p3 as Number).toInt()
                if ((p3 and 17) == 16 && p2.skipping) {
                    p2.skipToGroupEnd()
                } else {
                    // Kind 6 pairs the logging-out text with the logout-and-remove text.
                    r0.v5_2.b(
                        dg.g_2.c(
                            if (loading) {
                                R.string.ef_tailscale_logging_out
                            } else {
                                R.string.ef_tailscale_logout_remove
                            },
                            p2,
                        ),
                        null,
                        0L,
                        0L,
                        t2.k_2.f,
                        null,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        p2,
                        196608,
                        0,
                        131038,
                    )
                }
                return Unit
            }
            else -> {
                val p1 = p1 as RowScope
                val p2 = p2 as Composer
                val p3 = (p3 as Number).toInt()
                if ((p3 and 17) == 16 && p2.skipping) {
                    p2.skipToGroupEnd()
                } else {
                    // The default branch shows remote_connecting while loading and remote_connect
                    // otherwise.
                    r0.v5_2.b(
                        dg.g_2.c(
                            if (loading) {
                                R.string.remote_connecting
                            } else {
                                R.string.remote_connect
                            },
                            p2,
                        ),
                        null,
                        0L,
                        0L,
                        t2.k_2.f,
                        null,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        p2,
                        196608,
                        0,
                        131038,
                    )
                }
                return Unit
            }
        }
    }
}
