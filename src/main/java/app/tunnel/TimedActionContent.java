/*
 * A two-argument callback that casts its first argument to p_2. With index 0 it draws
 * DashComposables.ExportButtons; with any other index it draws DetailSections. Both receive the
 * stored info and time plus the flag from u0.b_2.C(1), and the second argument is unused.
 */
package app.tunnel;

import app.util2.DashComposables;

import u0.p_2;

public final class TimedActionContent implements ci.e_2 {
    public final int index;

    public final ConnectionInfo info;

    public final Long time;

    /**
     * changed is accepted but not stored.
     */
    public TimedActionContent(ConnectionInfo info, Long time, int changed, int index) {
        this.index = index;
        this.info = info;
        this.time = time;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        p_2 composer = (p_2) obj;
        switch (this.index) {
            case 0: {
                int flags = u0.b_2.C(1);
                DashComposables.ExportButtons(this.info, this.time, composer, flags);
                break;
            }
            default: {
                int flags = u0.b_2.C(1);
                DashComposables.DetailSections(this.info, this.time, composer, flags);
                break;
            }
        }
        // Returns nh.x_2.a whichever branch ran.
        return nh.x_2.a;
    }
}
