/*
 * Draws the OK label as an untyped three-argument function: it casts its arguments to a g1_2, a
 * p_2 composer and an Int mask, draws the el_ok string through x5_2.b, and always returns Unit.
 */
package app.binding

import app.util2.r_2
import com.calreza.chute.R
import r0.x5_2
import u0.p_2
import app.ui6.g1_2

object OkButtonContent : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(a: Any?, b: Any?, c: Any?): Any? {
        val rowScope: g1_2 = a as g1_2
        val composer: p_2 = b as p_2
        val changed: Int = (c as Number).toInt()
        // The label is not drawn, and composer.T() is called instead, only when bits 0x11 of the
        // mask equal 16 and composer.C() returns true.
        if (((changed and 0x11) == 16) && composer.C()) {
            composer.T()
        } else {
            val stringRef: String = r_2.b(R.string.el_ok, composer)
            x5_2.b(
                stringRef,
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
}
