/*
 * Five shared instances, each rendering one string resource through r0.x5_2.b, with kind picking
 * which. Kinds 0 and 3 both use R.string.lic_seat_title, kind 1 uses the invalidated-code string,
 * kind 2 the code label, and any other value the contact-admin string. Each branch checks the
 * second argument first and then calls either T() alone or the text call.
 */
package app.license;

import com.calreza.chute.R;

import app.util2.StringResources;

public final class LicenseTextComposable implements ci.e_2 {
    public static final LicenseTextComposable seatTitle = new LicenseTextComposable(0);
    public static final LicenseTextComposable codeInvalidated = new LicenseTextComposable(1);
    public static final LicenseTextComposable codeLabel = new LicenseTextComposable(2);
    public static final LicenseTextComposable seatTitleRepeat = new LicenseTextComposable(3);
    public static final LicenseTextComposable contactAdmin = new LicenseTextComposable(4);
    /**
     * kind is fixed per instance. Values above 3, or negative ones, take the default branch.
     */
    public final int kind;

    public LicenseTextComposable(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object composer, Object i) {
        switch (kind) {
            case 0: {
                u0.p_2 lambda = (u0.p_2) composer;
                // When the low two bits of the second argument equal 2 and C() returns true, only
                // T() is called. For example, 2 or 6 with C() true skips the text call; 3 does
                // not.
                if ((((Number) i).intValue() & 3) == 2 && lambda.C()) {
                    lambda.T();
                } else {
                    // Every text call uses the same trailing constants 0, 0 and 131070, so the
                    // branches differ only in the resource.
                    r0.x5_2.b(StringResources.b(R.string.lic_seat_title, lambda), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, lambda, 0, 0, 131070);
                }
                return nh.x_2.a;
            }
            case 1: {
                u0.p_2 lambda = (u0.p_2) composer;
                if ((((Number) i).intValue() & 3) == 2 && lambda.C()) {
                    lambda.T();
                } else {
                    r0.x5_2.b(StringResources.b(R.string.lic_code_invalidated, lambda), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, lambda, 0, 0, 131070);
                }
                return nh.x_2.a;
            }
            case 2: {
                u0.p_2 lambda = (u0.p_2) composer;
                if ((((Number) i).intValue() & 3) == 2 && lambda.C()) {
                    lambda.T();
                } else {
                    r0.x5_2.b(StringResources.b(R.string.lic_code_label, lambda), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, lambda, 0, 0, 131070);
                }
                return nh.x_2.a;
            }
            case 3: {
                u0.p_2 lambda = (u0.p_2) composer;
                if ((((Number) i).intValue() & 3) == 2 && lambda.C()) {
                    lambda.T();
                } else {
                    // Uses the same resource as kind 0, so seatTitle and seatTitleRepeat make
                    // identical calls.
                    r0.x5_2.b(StringResources.b(R.string.lic_seat_title, lambda), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, lambda, 0, 0, 131070);
                }
                return nh.x_2.a;
            }
            default: {
                u0.p_2 lambda = (u0.p_2) composer;
                if ((((Number) i).intValue() & 3) == 2 && lambda.C()) {
                    lambda.T();
                } else {
                    r0.x5_2.b(StringResources.b(R.string.lic_seat_contact_admin, lambda), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, lambda, 0, 0, 131070);
                }
                return nh.x_2.a;
            }
        }
    }
}
