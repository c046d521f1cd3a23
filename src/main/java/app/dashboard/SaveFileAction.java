/*
 * Zero-argument action that passes saveCallback.a the value a_2.d derives from the session id, a
 * fixed prefix and an extension, with null as the second argument.
 */
package app.dashboard;

import c.k_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import w1.a_2;

public final class SaveFileAction implements Function0 {
    public final int variant;
    public final k_2 saveCallback;
    public final ConnectionInfo session;

    public SaveFileAction(k_2 saveCallback, ConnectionInfo session, int variant) {
        this.variant = variant;
        this.saveCallback = saveCallback;
        this.session = session;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            // Variant 0 uses the .har extension; any other variant uses .csv.
            case 0:
                this.saveCallback.a(a_2.d(this.session.id, "chute-tunnel-", ".har"), null);
                return Unit.INSTANCE;
            default:
                this.saveCallback.a(a_2.d(this.session.id, "chute-tunnel-", ".csv"), null);
                return Unit.INSTANCE;
        }
    }
}
