/*
 * Function2 content block that keeps a LicenseActivity and five row values. When invoked with a
 * Composer, it passes the values in constructor order to that activity's renderInfoRow, then
 * b_2.C(1), and returns Unit.INSTANCE.
 */
package app.ui5;

import com.calreza.chute.LicenseActivity;

import ci.Function2;
import nh.Unit;
import u0.Composer;
import u0.b_2;

public final class LicenseDialogContent implements Function2
{
    public final LicenseActivity activity;
    public final String title;
    public final String message;
    public final int count;
    public final long timeoutMillis;
    public final boolean dismissable;

    public LicenseDialogContent(
            LicenseActivity activity, String title, String message, int count, long timeoutMillis, boolean dismissable,
            int mask
    )
    {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.count = count;
        this.timeoutMillis = timeoutMillis;
        this.dismissable = dismissable;
    }

    @Override
    public final Object invoke(Object o, Object intValue)
    {
        // The second argument is cast to Integer only as a type check. A null or non-Integer value
        // throws here, before anything is rendered.
        Composer composer = (Composer)o;
        ((Integer)intValue).getClass();
        int flags = LicenseActivity.DEFAULT_FLAGS;
        // renderInfoRow is called on the activity captured at construction, so the row is drawn
        // through that instance and not through a static helper.
        this.activity.renderInfoRow(
                this.title,
                this.message,
                this.count,
                this.timeoutMillis,
                this.dismissable,
                composer,
                b_2.C(1)
        );
        return Unit.INSTANCE;
    }
}
