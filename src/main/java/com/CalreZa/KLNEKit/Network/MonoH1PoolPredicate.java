/*
 * Exposes a stored one-argument function through java.util.function.Predicate, passing that
 * function and each tested object to one of two KLMonoH1Pool static methods.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.jvm.functions.Function1;

import java.util.function.Predicate;

public final class MonoH1PoolPredicate implements Predicate {
    public final int selector;
    public final Function1 function;

    // Adapts a MonoH1ConnectionFilter to Predicate; selector picks the lambda body.
    public MonoH1PoolPredicate(Function1 function, int selector) {
        this.selector = selector;
        this.function = function;
    }

    @Override
    public boolean test(Object arg0) {
        boolean result;
        switch (selector) {
            case 0:
                // The field is typed Function1, but here it must be a MonoH1ConnectionFilter, or
                // the cast throws ClassCastException.
                result = KLMonoH1Pool.i((MonoH1ConnectionFilter) function, arg0);
                break;
            default:
                result = KLMonoH1Pool.j((MonoH1ConnectionFilter) function, arg0);
                break;
        }
        return result;
    }
}
