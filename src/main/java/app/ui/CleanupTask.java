/*
 * Runs one of eleven teardown actions, chosen by an integer kind, against a target held as Object.
 * a() casts the target to the type that kind expects, then clears a field, sets a flag, cancels,
 * dismisses or invokes it. Kind and target must be created as a matching pair, because a mismatch
 * only surfaces as a ClassCastException when a() runs.
 */
package app.ui;

import java.util.concurrent.CopyOnWriteArrayList;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CleanupTask implements u0.e0_2 {
    public final Object target;
    public final int kind;

    /**
     * Arguments come as kind then target. Any kind above 10 falls to the default branch, which
     * expects the dialog type used there.
     */
    public CleanupTask(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void a() {
        Unit launched;
        switch (this.kind) {
            case 0:
                ((vf.d) this.target).getClass();
                return;
            case 1:
                c.a_2 launcher = (c.a_2) this.target;
                e.g_2 launched2 = launcher.a;
                if (launched2 != null) {
                    launched2.b();
                    launched = Unit.INSTANCE;
                } else {
                    launched = null;
                }
                if (launched != null) {
                    return;
                }
                // Reached only while the launcher's field is still null, so running this before
                // the launcher is set up fails instead of silently doing nothing.
                throw new IllegalStateException("Launcher has not been initialized");
            case 2:
                // Iterating a CopyOnWriteArrayList walks a snapshot, so a cancel() that changes
                // the list does not throw ConcurrentModificationException.
                for (b.c_2 cancellable : (CopyOnWriteArrayList<b.c_2>) ((c.g_2) this.target).b) {
                    cancellable.cancel();
                }
                return;
            case 3:
                ((c0.s_2) this.target).d = null;
                return;
            case 4:
                ((c0.f0_2) this.target).c = null;
                return;
            case 5:
                ((c0.b0_2) this.target).f = true;
                return;
            case 6:
                ((f2.o1_2) this.target).a.invoke();
                return;
            case 7:
                f3.s_2 dialog = (f3.s_2) this.target;
                dialog.dismiss();
                dialog.g.d();
                return;
            case 8:
                f3.u_2 popupView = (f3.u_2) this.target;
                popupView.d();
                popupView.getClass();
                androidx.lifecycle.q0_2.i(popupView, null);
                // removeViewImmediate detaches the view synchronously, after d() and the helper
                // call above have run on it.
                popupView.p.removeViewImmediate(popupView);
                return;
            case 9:
                ((Function1) this.target).invoke(null);
                return;
            case 10:
                ((k0.p0_2) this.target).l();
                return;
            default:
                r0.m2_2 dialog2 = (r0.m2_2) this.target;
                dialog2.dismiss();
                dialog2.g.d();
                return;
        }
    }
}
