/*
 * Stores one of four KLMonoH1Pool static calls on a single connection as a Function0; the selector
 * set at construction picks which one runs.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.jvm.functions.Function0;

public final class MonoH1PoolCallable implements Function0 {
    public final int selector;
    public final KLMonoH1Connection connection;

    // selector picks which captured lambda body invoke() runs.
    public MonoH1PoolCallable(KLMonoH1Connection connection, int selector) {
        this.selector = selector;
        this.connection = connection;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0: return KLMonoH1Pool.e(connection);
            case 1: return KLMonoH1Pool.f(connection);
            case 2: return KLMonoH1Pool.b(connection);
            // Selectors other than 0, 1 and 2 run this call.
            default: return KLMonoH1Pool.d(connection);
        }
    }
}
