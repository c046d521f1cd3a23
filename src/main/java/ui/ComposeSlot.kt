/*
 * Gives two fixed slot bodies, picked by mode. Mode 0 passes the result of r_2.b for the
 * cfg_error_report_copy_all resource to x5_2.b, and any other mode calls ga_2.a with 0. Both
 * branches first test the Int change mask and composer.C() in the same way, and both return Unit.
 * Only mode is stored, so the two companion instances can be shared.
 */
package ui

import app.callbacks.d
import app.util2.ga_2
import app.util2.r_2
import com.calreza.chute.R
import r0.x5_2
import u0.p_2
import app.ui6.g1_2

/** Composable slot content: mode 0 is the "copy all" button text, any other mode a list item. */
class ComposeSlot(
    val mode: Int
) : (Any?, Any?, Any?) -> Any? {
    override operator fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?
    ): Any? {
        when (mode) {
            0 -> {
                val rowScope: g1_2 = p1 as g1_2
                val composer: p_2 = p2 as p_2
                // Casting through Number accepts any boxed numeric type for the mask.
                val changed: Int = (p3 as Number).toInt()
                // The test needs bit 4 set and bit 0 clear: a changed value of 16 or 20 passes it,
                // while 17 or 1 does not.
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    x5_2.b(
                        r_2.b(R.string.cfg_error_report_copy_all, composer),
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
                        composer,
                        0,
                        0,
                        131070
                    )
                }
                return Unit
            }

            else -> {
                val itemScope: d = p1 as d
                val composer: p_2 = p2 as p_2
                val changed: Int = (p3 as Number).toInt()
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    ga_2.a(0, composer)
                }
                return Unit
            }
        }
    }


    companion object {
        @JvmField
        val textButtonSlot: ComposeSlot =
            ComposeSlot(0)

        @JvmField
        val itemSlot: ComposeSlot =
            ComposeSlot(1)
    }
}
