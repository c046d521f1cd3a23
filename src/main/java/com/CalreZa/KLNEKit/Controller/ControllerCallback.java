/*
 * Wraps an AtomicReference and a CountDownLatch as a one-argument callback that hands its argument
 * to a KLControllerServer routine. Kind 0 passes the argument as an Exception to runHostWriter2,
 * and any other kind passes it as a Map to onDiagnosticsResult. The reference and latch are passed
 * on as the same objects the creator supplied, so whatever the routine does to them is visible to
 * that creator.
 */
package com.CalreZa.KLNEKit.Controller;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class ControllerCallback implements functions.Function1 {
    // Selects which body invoke() runs.
    public final int kind;
    public final AtomicReference reference;
    public final CountDownLatch latch;

    public ControllerCallback(AtomicReference reference, CountDownLatch latch, int kind) {
        this.kind = kind;
        this.reference = reference;
        this.latch = latch;
    }

    @Override // functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                CountDownLatch countDownLatch = this.latch;
                return KLControllerServer.runHostWriter2(this.reference, countDownLatch, (Exception) obj);
            default:
                CountDownLatch countDownLatch2 = this.latch;
                return KLControllerServer.onDiagnosticsResult(this.reference, countDownLatch2, (Map) obj);
        }
    }
}
