/*
 * Forwards a PolicyOption and a result callback to one of two item renderers chosen by mode. Mode
 * 0 calls ProxyComponents.proxyNodeItem; any other value calls MainScreenKt.ServerItem. Both
 * receive the key from u0.b_2.A(1).
 */
package app.ui;

import app.chute.core.PolicyOption;
import app.ui3.ProxyComponents;
import di.Function1;
import di.Function2;
import oh.Unit;

public final class SettingsActionFunction implements Function2 {
    public final int mode;
    public final PolicyOption settings;
    public final Function1 onResult;

    /**
     * mode is stored exactly as passed, so the caller alone decides the branch.
     */
    public SettingsActionFunction(PolicyOption settings, Function1 onResult, int dummy1, int mode) {
        this.mode = mode;
        this.settings = settings;
        this.onResult = onResult;
    }

    /**
     * flag must be a non-null Integer, or the cast throws before anything is drawn.
     */
    @Override
    public final Object invoke(Object composer, Object flag) {
        switch (this.mode) {
            case 0:
                u0.p_2 composer0 = (u0.p_2) composer;
                ((Integer) flag).intValue();
                int groupKey = u0.b_2.A(1);
                ProxyComponents.proxyNodeItem(this.settings, this.onResult, composer0, groupKey);
                break;
            default:
                u0.p_2 composer1 = (u0.p_2) composer;
                ((Integer) flag).intValue();
                int groupKey2 = u0.b_2.A(1);
                MainScreenKt.ServerItem(this.settings, this.onResult, composer1, groupKey2);
                break;
        }
        return Unit.a;
    }
}
