/*
 * Pairs a KLTimerDelegate with one of two KLTimerManager tests over a WeakReference: kind 0 calls
 * isDelegateReference and any other kind isRemovableReference. The delegate is held in a final
 * field, so it stays strongly reachable while this object lives.
 */
package com.CalreZa.KLNEKit.Manager;

import java.lang.ref.WeakReference;

public final class TimerDelegateFilter implements di.c_2 {
    public final int kind;
    public final KLTimerDelegate delegate;

    public TimerDelegateFilter(KLTimerDelegate delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.kind) {
            case 0: {
                return KLTimerManager.isDelegateReference(this.delegate, (WeakReference)object);
            }
        }
        return KLTimerManager.isRemovableReference(this.delegate, (WeakReference)object);
    }
}
