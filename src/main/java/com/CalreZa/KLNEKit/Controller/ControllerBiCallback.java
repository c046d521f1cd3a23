/*
 * Bundles two captured objects into a two-argument callback whose kind picks the target. Kind 0
 * fills a runtime diagnostic bundle from two maps, and every other kind passes a
 * ControllerCallback, a string and the call's string and throwable to
 * KLControllerServer.forwardResult.
 */
package com.CalreZa.KLNEKit.Controller;

import java.util.List;
import java.util.Map;

public final class ControllerBiCallback implements functions.Function2 {
    // Selects which body invoke() runs.
    public final int kind;
    public final Object first;
    public final Object second;

    public ControllerBiCallback(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Casts run only inside invoke, so a first or second of the wrong type fails with
                // ClassCastException at call time, not in the constructor.
                return KLDiagnosticBundle.populateRuntimeBundle((Map) this.first, (Map) this.second, (KLDiagnosticAdd) obj, (List) obj2);
            default:
                return KLControllerServer.forwardResult((ControllerCallback) this.first, (String) this.second, (String) obj, (Throwable) obj2);
        }
    }
}
