/*
 * Function2 that shows the text from g_2.c(resId, composer) through v5_2.b. All four variants make
 * the identical call.
 */
package app.dashboard;

import update.g_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import r0.v5_2;

import u0.p_2;

public final class ContentLambda implements Function2 {
    public final int resId;
    public final int variant;

    public ContentLambda(int resId, int variant) {
        this.resId = resId;
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        p_2 composer = (p_2) p1;
        // The body is skipped, and composer.T() is called instead, only when the low two bits of
        // p2 equal 2 and composer.C() returns true. For example, p2 = 6 (binary 110) with C() true
        // skips, while p2 = 7 (low bits 3) always renders.
        if ((((Number) p2).intValue() & 3) != 2 || !composer.C()) {
            switch (this.variant) {
                case 0:
                    v5_2.b(g_2.c(this.resId, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 1, 0, null, composer, 0, 3072, 122878);
                    break;
                case 1:
                    v5_2.b(g_2.c(this.resId, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 1, 0, null, composer, 0, 3072, 122878);
                    break;
                case 2:
                    v5_2.b(g_2.c(this.resId, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 1, 0, null, composer, 0, 3072, 122878);
                    break;
                default:
                    v5_2.b(g_2.c(this.resId, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 1, 0, null, composer, 0, 3072, 122878);
                    break;
            }
        } else {
            composer.T();
        }
        return Unit.INSTANCE;
    }
}
