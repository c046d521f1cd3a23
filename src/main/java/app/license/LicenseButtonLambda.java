/*
 * Keeps a seat limit and two callbacks and passes them to LicenseComponents.DeviceList on invoke.
 * Both kind branches are identical, so kind does not change the output.
 */
package app.license;

import app.util2.LicenseComponents;

public final class LicenseButtonLambda implements ci.e_2 {
    public final int kind;
    public final SeatLimit limit;
    public final ci.c_2 onSelect;
    public final ci.a_2 onAction;

    public LicenseButtonLambda(SeatLimit limit, ci.c_2 onSelect, ci.a_2 onAction, int i, int kind) {
        this.kind = kind;
        this.limit = limit;
        this.onSelect = onSelect;
        this.onAction = onAction;
    }

    @Override
    public final Object invoke(Object composer, Object i) {
        // Either branch throws if the second argument is null or not an Integer. The changed flags
        // come from the constant 9, not from that argument.
        switch (kind) {
            case 0: {
                u0.p_2 lambda = (u0.p_2) composer;
                ((Integer) i).getClass();
                int changed = u0.b_2.C(9);
                LicenseComponents.DeviceList(limit, onSelect, onAction, lambda, changed);
                return nh.x_2.a;
            }
            default: {
                u0.p_2 lambda = (u0.p_2) composer;
                ((Integer) i).getClass();
                int changed = u0.b_2.C(9);
                LicenseComponents.DeviceList(limit, onSelect, onAction, lambda, changed);
                return nh.x_2.a;
            }
        }
    }
}
