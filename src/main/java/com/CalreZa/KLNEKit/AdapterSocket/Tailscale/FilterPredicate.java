/*
 * Adapts a stored function to Predicate by passing the function and the tested value to a static
 * test method chosen by kind.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import di.c_2;

import java.util.function.Predicate;

/* Predicate adapter around a function; kind selects which test applies it. */
public final class FilterPredicate implements Predicate {
    public final c_2 delegate;
    public final int kind;

    /**
     * For kinds 0 to 2, delegate must be a ConnectionEntryFunction. For any other kind it must be
     * an EngineMapInvoker, or test throws ClassCastException.
     */
    public FilterPredicate(c_2 delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object value) {
        switch (this.kind) {
            case 0:
                return KLTailscaleLwIPRuntime.testEntryFilter((ConnectionEntryFunction) this.delegate, value);
            case 1:
                return KLTailscaleLwIPRuntime.testStaleEntryFilter((ConnectionEntryFunction) this.delegate, value);
            case 2:
                return KLTailscaleLwIPRuntime.testIdleEntryFilter((ConnectionEntryFunction) this.delegate, value);
            // Kind 3 and every other value outside 0 to 2 test peer entries through
            // KLTailscaleNetmap.
            default:
                return KLTailscaleNetmap.testPeerEntry((EngineMapInvoker) this.delegate, value);
        }
    }
}
