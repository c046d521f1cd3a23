/*
 * Holds three shared Function2 instances that each emit BackIcon.b() through u1_2.b and differ
 * only in the string resource passed as its second argument: kinds 0 and 1 use set_back, and any
 * other kind uses wifi_back. Each call receives a Composer and a number. The fourth argument is
 * the o field of the y0_2 read through composer.j(a1_2.a).
 */
package app.ui;

import app.ui3.BackIcon;
import com.calreza.chute.R;
import update.g_2;
import di.Function2;
import oh.Unit;
import r0.a1_2;
import r0.u1_2;
import r0.y0_2;
import u0.Composer;

public final class BackButtonComposable implements Function2 {
    public static final BackButtonComposable setBack = new BackButtonComposable(0);
    public static final BackButtonComposable setBackAlt = new BackButtonComposable(1);
    public static final BackButtonComposable wifiBack = new BackButtonComposable(2);
    public final int kind;

    public BackButtonComposable(int i) {
        this.kind = i;
    }

    @Override // di.Function2
    public final Object invoke(Object p0, Object p1) {
        switch (this.kind) {
            case 0:
                Composer composer = (Composer) p0;
                // The icon is emitted unless the number's low two bits equal 2 and composer.C()
                // returns true, in which case only composer.T() runs; for example 6 gives 6 & 3 =
                // 2 and can take that path, while 0 or 1 always emits the icon.
                if ((((Number) p1).intValue() & 3) != 2 || !composer.C()) {
                    u1_2.b(BackIcon.b(), g_2.c(R.string.set_back, composer), null, ((y0_2) composer.j(a1_2.a)).o, composer, 0, 4);
                } else {
                    composer.T();
                }
                return Unit.a;
            case 1:
                Composer composer2 = (Composer) p0;
                if ((((Number) p1).intValue() & 3) != 2 || !composer2.C()) {
                    u1_2.b(BackIcon.b(), g_2.c(R.string.set_back, composer2), null, ((y0_2) composer2.j(a1_2.a)).o, composer2, 0, 4);
                } else {
                    composer2.T();
                }
                return Unit.a;
            default:
                Composer composer3 = (Composer) p0;
                if ((((Number) p1).intValue() & 3) != 2 || !composer3.C()) {
                    u1_2.b(BackIcon.b(), g_2.c(R.string.wifi_back, composer3), null, ((y0_2) composer3.j(a1_2.a)).o, composer3, 0, 4);
                } else {
                    composer3.T();
                }
                return Unit.a;
        }
    }
}
