/*
 * Captures the arguments of an lwIP open callback so it can run later as a no-argument a_2 call,
 * for either KLTailscaleLwIPRuntime or the general KLLwIPContextRuntime. The two constructors take
 * their ints and Strings in different orders and set kind 0 or 1. invoke then passes the fields
 * back in the order each runOpenCallback expects, returning whatever that call returns.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import com.CalreZa.KLNEKit.Utils.KLLwIPContextRuntime;
import com.CalreZa.KLNEKit.Utils.KLLwIPContextRuntime$openCallback$1;

public final class LwIPOpenSupplier
implements di.a_2 {
    public final int kind;
    public final Object runtime;
    public final int first;
    public final int second;
    public final int third;
    public final int fourth;
    public final String firstText;
    public final int fifth;
    public final String secondText;
    public final int sixth;

    /**
     * Kind 0: the two Strings follow the fourth and fifth int, matching the argument order of
     * KLTailscaleLwIPRuntime.runOpenCallback.
     */
    public LwIPOpenSupplier(KLTailscaleLwIPRuntime tailscaleRuntime, int first, int second, int third, int fourth, String firstText, int fifth, String secondText, int sixth) {
        this.kind = 0;
        this.runtime = tailscaleRuntime;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.firstText = firstText;
        this.fifth = fifth;
        this.secondText = secondText;
        this.sixth = sixth;
    }

    /**
     * Kind 1: firstText follows the third int and secondText follows the fourth, so the fields
     * named fourth and fifth hold different call positions than in kind 0.
     */
    public LwIPOpenSupplier(KLLwIPContextRuntime contextRuntime, int first, int second, int third, String firstText, int fourth, String secondText, int fifth, int sixth) {
        this.kind = 1;
        this.runtime = contextRuntime;
        this.first = first;
        this.second = second;
        this.third = third;
        this.firstText = firstText;
        this.fourth = fourth;
        this.secondText = secondText;
        this.fifth = fifth;
        this.sixth = sixth;
    }

    @Override
    public final Object invoke() {
        // Only kind 0 has a case; every other kind, including 1, falls to the context-runtime call
        // below.
        switch (this.kind) {
            case 0: {
                KLTailscaleLwIPRuntime runtime = (KLTailscaleLwIPRuntime)this.runtime;
                String text = this.secondText;
                int value = this.sixth;
                return KLTailscaleLwIPRuntime.runOpenCallback(runtime, this.first, this.second, this.third, this.fourth, this.firstText, this.fifth, text, value);
            }
        }
        KLLwIPContextRuntime runtime = (KLLwIPContextRuntime)this.runtime;
        int value = this.fifth;
        int last = this.sixth;
        return KLLwIPContextRuntime$openCallback$1.runOpenCallback(runtime, this.first, this.second, this.third, this.firstText, this.fourth, this.secondText, value, last);
    }
}
