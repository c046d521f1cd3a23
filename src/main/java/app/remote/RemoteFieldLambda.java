/*
 * Draws one fixed piece of text for the remote screens, selected by $id. The eight shared
 * constants cover ids 0–7, and RemoteComposables wraps them for reuse. Id 0 draws the back label
 * with an icon through v1_2.b, and the other ids draw a single text label through x5_2.b. Every
 * branch first checks the integer flags so that no content is emitted when the composer can skip.
 */
package app.remote;

import app.util2.i7_2;
import app.util2.r_2;

import com.calreza.chute.R;

import ci.e_2;
import nh.x_2;
import r0.b1_2;
import r0.v1_2;
import r0.x5_2;
import r0.z0_2;
import u0.p_2;

/**
 * Only the resource differs between ids 1 and 4, 2 and 6, and 3 and 7: each pair shows the same
 * string.
 */
public final class RemoteFieldLambda implements e_2 {
    public static final RemoteFieldLambda BACK_LABEL = new RemoteFieldLambda(0);
    public static final RemoteFieldLambda PASSWORD_LABEL = new RemoteFieldLambda(1);
    public static final RemoteFieldLambda HOST_LABEL = new RemoteFieldLambda(2);
    public static final RemoteFieldLambda PORT_LABEL = new RemoteFieldLambda(3);
    public static final RemoteFieldLambda PASSWORD_ALT_LABEL = new RemoteFieldLambda(4);
    public static final RemoteFieldLambda NAME_LABEL = new RemoteFieldLambda(5);
    public static final RemoteFieldLambda HOST_ALT_LABEL = new RemoteFieldLambda(6);
    public static final RemoteFieldLambda PORT_ALT_LABEL = new RemoteFieldLambda(7);
    /**
     * Chooses the branch in invoke; only the eight constants above create instances in the shown
     * code.
     */
    public final int $id;

    public RemoteFieldLambda(int i) {
        this.$id = i;
    }

    @Override // ci.e_2
    public final Object invoke(Object obj, Object obj2) {
        // The default branch serves id 7 and any id above it.
        switch (this.$id) {
            case 0:
                p_2 composer = (p_2) obj;
                // Content is skipped only when the low two bits of the flags equal 2 and
                // composer.C() is true. For example, flags 6 give 6 & 3 = 2, while flags 7 give 3,
                // so the label is drawn.
                if ((((Number) obj2).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    // The icon comes from i7_2.a(), and the tint is field o of the value
                    // composer.j returns for b1_2.a. The trailing 0 and 4 are passed through
                    // unchanged.
                    v1_2.b(i7_2.a(), r_2.b(R.string.remote_back, composer), null, ((z0_2) composer.j(b1_2.a)).o, composer, 0, 4);
                }
                return x_2.a;
            case 1:
                p_2 composer2 = (p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer2.C()) {
                    composer2.T();
                } else {
                    // Cases 1–7 repeat this exact argument list; only the string resource changes,
                    // so a change to one label's styling has to be made in each case.
                    x5_2.b(r_2.b(R.string.remote_field_password, composer2), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer2, 0, 0, 131070);
                }
                return x_2.a;
            case 2:
                p_2 composer3 = (p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer3.C()) {
                    composer3.T();
                } else {
                    x5_2.b(r_2.b(R.string.remote_field_host, composer3), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer3, 0, 0, 131070);
                }
                return x_2.a;
            case 3:
                p_2 composer4 = (p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer4.C()) {
                    composer4.T();
                } else {
                    x5_2.b(r_2.b(R.string.remote_field_port, composer4), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer4, 0, 0, 131070);
                }
                return x_2.a;
            case 4:
                p_2 composer5 = (p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer5.C()) {
                    composer5.T();
                } else {
                    x5_2.b(r_2.b(R.string.remote_field_password, composer5), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer5, 0, 0, 131070);
                }
                return x_2.a;
            case 5:
                p_2 composer6 = (p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer6.C()) {
                    composer6.T();
                } else {
                    x5_2.b(r_2.b(R.string.remote_field_name, composer6), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer6, 0, 0, 131070);
                }
                return x_2.a;
            case 6:
                p_2 composer7 = (p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer7.C()) {
                    composer7.T();
                } else {
                    x5_2.b(r_2.b(R.string.remote_field_host, composer7), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer7, 0, 0, 131070);
                }
                return x_2.a;
            default:
                p_2 composer8 = (p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer8.C()) {
                    composer8.T();
                } else {
                    x5_2.b(r_2.b(R.string.remote_field_port, composer8), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer8, 0, 0, 131070);
                }
                return x_2.a;
        }
    }
}
