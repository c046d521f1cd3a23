/*
 * Serves two unrelated two-argument call sites through one class. The kind is fixed by which
 * constructor is used, not passed in by the caller.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

import app.util2.eb_2;

// Two-argument callback; kind 0 handles a ping result, kind 1 renders a composable.
public final class AdapterTestCallback implements ci.e_2 {
    public final int kind;
    public final long value;
    public final ci.a_2 action;
    public final Object target;

    /**
     * The trailing int is accepted but ignored, and kind is always 1. Here target is a second
     * no-argument callback, later used as the finish handler.
     */
    public AdapterTestCallback(long value, ci.a_2 action, ci.a_2 target, int i) {
        this.kind = 1;
        this.value = value;
        this.action = action;
        this.target = target;
    }

    public AdapterTestCallback(KLAdapterFactory factory, long value, ci.a_2 action) {
        this.kind = 0;
        this.target = factory;
        this.value = value;
        this.action = action;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        switch (this.kind) {
            case 0:
                // First is unboxed as a Boolean and second as a Float, so callers must pass those
                // boxed types or the cast fails.
                return KLAdapterFactory.pingServiceResultCallback((KLAdapterFactory) this.target, this.value, this.action, ((Boolean) first).booleanValue(), ((Float) second).floatValue());
            default:
                ci.a_2 onFinish = (ci.a_2) this.target;
                u0.p_2 composer = (u0.p_2) first;
                ((Number) second).intValue();
                eb_2.e(this.value, this.action, onFinish, composer, u0.b_2.C(1));
                return nh.x_2.a;
        }
    }
}
