/*
 * Captures a timer delegate and tests each WeakReference passed in against it through
 * KLTimerManager. Kind 0 uses isStaleOrSameListener and any other kind uses isSameListener; the
 * result is returned unchanged.
 */
package com.CalreZa.KLNEKit.Manager;

import functions.Function1;

import java.lang.ref.WeakReference;

public final class TimerPredicate implements Function1 {
    public final int kind;
    public final KLTimerDelegate delegate;

    public TimerPredicate(KLTimerDelegate delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public Object invoke(Object p) {
        switch (kind) {
            case 0: return KLTimerManager.isStaleOrSameListener(delegate, (WeakReference) p);
            default: return KLTimerManager.isSameListener(delegate, (WeakReference) p);
        }
    }
}
