/*
 * Turns a check between a stored KLMonoH1Connection and a candidate connection into a Function1
 * that returns a boxed Boolean.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.jvm.functions.Function1;

public final class MonoH1ConnectionFilter implements Function1 {
    public final int selector;
    public final KLMonoH1Connection connection;

    // selector picks which captured lambda body invoke() runs.
    public MonoH1ConnectionFilter(KLMonoH1Connection connection, int selector) {
        this.selector = selector;
        this.connection = connection;
    }

    @Override
    public Object invoke(Object arg0) {
        // Kept as a primitive and boxed on return, so invoke() never returns null.
        boolean result;
        switch (selector) {
            case 0:
                // The argument must be a KLMonoH1Connection, or the cast throws. The stored
                // connection is always passed first.
                result = KLMonoH1Pool.g(connection, (KLMonoH1Connection) arg0);
                break;
            default:
                result = KLMonoH1Pool.a(connection, (KLMonoH1Connection) arg0);
                break;
        }
        return result;
    }
}
