/*
 * Captures one row's values at construction and, when invoked with a composer, renders them
 * through the activity's renderDeviceRow. This lets the activity pass the row wherever a
 * two-argument function is expected.
 */
package app.ui;

import com.calreza.chute.LicenseActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class LicenseActivityLambda implements Function2 {
    public final LicenseActivity activity;
    public final String title;
    public final String subtitle;
    public final int number;
    public final long time;
    public final boolean selected;

    public LicenseActivityLambda(LicenseActivity activity, String title, String subtitle, int number, long time, boolean selected, int extra) {
        this.activity = activity;
        this.title = title;
        this.subtitle = subtitle;
        this.number = number;
        this.time = time;
        this.selected = selected;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        u0.p_2 composer = (u0.p_2) composerArg;
        ((Number) changedArg).intValue();
        int initialFlag = LicenseActivity.initialFlag;
        // The incoming flags are not forwarded. The call always receives u0.b_2.A(1) in their
        // place.
        this.activity.renderDeviceRow(this.title, this.subtitle, this.number, this.time, this.selected, composer, u0.b_2.A(1));
        return Unit.INSTANCE;
    }
}
