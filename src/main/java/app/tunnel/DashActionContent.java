/*
 * Fifteen shared, stateless content lambdas, each picked by index, for the dashboard and config
 * actions. Each one draws a single element: the back icon, or a text label from a string resource.
 * Every case reads p1 as a Number and checks two things: whether its low two bits equal 2, and
 * whether composer.C() returns true. When both hold it calls composer.T() and draws nothing;
 * otherwise it resolves a localized string through r_2.b and draws. ConfigActions and DashActions
 * wrap these singletons in c1.f_2 holders.
 */
package app.tunnel;

import app.util2.a7_2;
import app.util2.i7_2;
import app.util2.r_2;

import com.calreza.chute.R;

import r0.b1_2;
import r0.v1_2;
import r0.x5_2;
import r0.z0_2;

import u0.p_2;

public final class DashActionContent implements ci.e_2 {

    /**
     * Each constant is a distinct instance whose index fixes its output, and ConfigActions and
     * DashActions refer to them by these names.
     */
    public static final DashActionContent BACK = new DashActionContent(0);
    public static final DashActionContent COPY_ADDRESS = new DashActionContent(1);
    public static final DashActionContent COPY_DETAILS = new DashActionContent(2);
    public static final DashActionContent COPY_DOMAIN = new DashActionContent(3);
    public static final DashActionContent COPY_VALUE = new DashActionContent(4);
    public static final DashActionContent COPY_DNS_SERVER = new DashActionContent(5);
    public static final DashActionContent COPY_DETAILS_ALT = new DashActionContent(6);
    public static final DashActionContent DELETE_RECORD = new DashActionContent(7);
    public static final DashActionContent PURCHASE_LICENSE = new DashActionContent(8);
    public static final DashActionContent PURGE_DNS_TITLE = new DashActionContent(9);
    public static final DashActionContent PURGE_DNS_MESSAGE = new DashActionContent(10);
    public static final DashActionContent BACK_ALT = new DashActionContent(11);
    public static final DashActionContent CLOSE_TUNNEL = new DashActionContent(12);
    public static final DashActionContent CLOSE_TUNNEL_CONFIRM = new DashActionContent(13);
    public static final DashActionContent BACK_FALLBACK = new DashActionContent(14);
    /**
     * Values 0 to 13 have named cases. BACK_FALLBACK (14), like any other value, reaches default,
     * which draws the same dash_back icon as cases 0 and 11.
     */
    public final int index;

    public DashActionContent(int index) {
        this.index = index;
    }

    /**
     * p0 must be a p_2 and p1 a Number. Anything else fails with ClassCastException before any
     * drawing.
     */
    @Override
    public final Object invoke(Object p0, Object p1) {
        switch (index) {
            case 0: {
                p_2 composer = (p_2) p0;
                int changed = ((Number) p1).intValue();
                // Skip test worked through: changed = 2 gives 2 & 3 = 2, and changed = 6 gives 6 &
                // 3 = 2, so both skip when composer.C() is true. changed = 3 gives 3 and always
                // draws. When C() returns false, the draw branch runs even for 2.
                if ((changed & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    // The back icon takes its description from dash_back and its tint from field o
                    // of the z0_2 value that composer.j(b1_2.a) returns, so the tint follows
                    // whatever that lookup yields at draw time.
                    String backDesc = r_2.b(R.string.dash_back, composer);
                    z0_2 c =
                            (z0_2) composer.j(b1_2.a);
                    long icon = c.o;
                    // Passes i7_2.a() as the icon, null as the third argument and the trailing
                    // ints 0 and 4.
                    v1_2.b(i7_2.a(), backDesc, null, icon, composer, 0, 4);
                }
                return nh.x_2.a;
            }
            case 1: {
                p_2 composer = (p_2) p0;
                int changed = ((Number) p1).intValue();
                if ((changed & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    // The copy labels in cases 1 to 6 share this call shape: a7_2.f(12) as the
                    // fourth argument, 3072 and 0 as the int pair, and 131062 as the last int.
                    // Only the string resource changes between them.
                    x5_2.b(r_2.b(R.string.dash_copy_address, composer), null, 0L, a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131062);
                }
                return nh.x_2.a;
            }
            case 2: {
                p_2 composer = (p_2) p0;
                int changed = ((Number) p1).intValue();
                if ((changed & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    x5_2.b(r_2.b(R.string.dash_copy_details, composer), null, 0L, a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131062);
                }
                return nh.x_2.a;
            }
            case 3: {
                p_2 composer = (p_2) p0;
                int changed = ((Number) p1).intValue();
                if ((changed & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    x5_2.b(r_2.b(R.string.dash_copy_domain, composer), null, 0L, a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131062);
                }
                return nh.x_2.a;
            }
            case 4: {
                p_2 composer = (p_2) p0;
                int changed = ((Number) p1).intValue();
                if ((changed & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    x5_2.b(r_2.b(R.string.dash_copy_value, composer), null, 0L, a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131062);
                }
                return nh.x_2.a;
            }
            case 5: {
                p_2 composer = (p_2) p0;
                if ((((Number) p1).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    x5_2.b(r_2.b(R.string.dash_copy_dns_server, composer), null, 0L, a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131062);
                }
                return nh.x_2.a;
            }
            case 6: {
                p_2 composer = (p_2) p0;
                int changed = ((Number) p1).intValue();
                if ((changed & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    // Case 6 shows the same dash_copy_details text as case 2, so COPY_DETAILS and
                    // COPY_DETAILS_ALT render identically.
                    x5_2.b(r_2.b(R.string.dash_copy_details, composer), null, 0L, a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131062);
                }
                return nh.x_2.a;
            }
            case 7: {
                p_2 composer = (p_2) p0;
                if ((((Number) p1).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    String str1 = r_2.b(R.string.dash_delete_record, composer);
                    // Delete is the only copy-style label that passes a third argument: field w of
                    // the same z0_2 lookup instead of 0L. Its last int is 131058, which differs
                    // from the copy labels' 131062 by the bit of value 4.
                    long colorError = ((z0_2) composer.j(b1_2.a)).w;
                    x5_2.b(str1, null, colorError, a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058);
                }
                return nh.x_2.a;
            }
            case 8: {
                p_2 composer = (p_2) p0;
                if ((((Number) p1).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    // Cases 8, 9, 10, 12 and 13 draw plain labels: 0L as the fourth argument,
                    // zeros for the int pair and 131070 as the last int. This differs from the
                    // 12-sized copy labels.
                    x5_2.b(r_2.b(R.string.lic_purchase_license, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return nh.x_2.a;
            }
            case 9: {
                p_2 composer = (p_2) p0;
                int changed = ((Number) p1).intValue();
                if ((changed & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    x5_2.b(r_2.b(R.string.dash_purge_dns_title, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return nh.x_2.a;
            }
            case 10: {
                p_2 composer = (p_2) p0;
                int changed = ((Number) p1).intValue();
                if ((changed & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    x5_2.b(r_2.b(R.string.dash_purge_dns_message, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return nh.x_2.a;
            }
            case 11: {
                p_2 composer = (p_2) p0;
                int changed = ((Number) p1).intValue();
                if ((changed & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    String backDesc = r_2.b(R.string.dash_back, composer);
                    z0_2 c =
                            (z0_2) composer.j(b1_2.a);
                    long icon = c.o;
                    v1_2.b(i7_2.a(), backDesc, null, icon, composer, 0, 4);
                }
                return nh.x_2.a;
            }
            case 12: {
                p_2 composer = (p_2) p0;
                if ((((Number) p1).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    x5_2.b(r_2.b(R.string.dash_close_tunnel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return nh.x_2.a;
            }
            case 13: {
                p_2 composer = (p_2) p0;
                if ((((Number) p1).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    x5_2.b(r_2.b(R.string.dash_close_tunnel_confirm, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return nh.x_2.a;
            }
            // Reached by index 14 and any unlisted value; it repeats the back-icon drawing of
            // cases 0 and 11.
            default: {
                p_2 composer = (p_2) p0;
                int changed = ((Number) p1).intValue();
                if ((changed & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    String desc = r_2.b(R.string.dash_back, composer);
                    z0_2 c = (z0_2)
                            composer.j(b1_2.a);
                    long defaultColor = c.o;
                    v1_2.b(i7_2.a(), desc, null, defaultColor, composer, 0, 4);
                }
                return nh.x_2.a;
            }
        }
    }
}
