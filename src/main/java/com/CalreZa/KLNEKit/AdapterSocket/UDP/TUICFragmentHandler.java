/*
 * Captures one fixed timestamp, so each FragmentSet passed to invoke() is checked for expiry
 * against the same moment.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

public final class TUICFragmentHandler implements ci.c_2 {
    public final long now;

    public TUICFragmentHandler(long now) {
        this.now = now;
    }

    @Override
    public final Object invoke(Object obj) {
        return KLTUICUDPAdapter.isFragmentSetExpired(this.now, (KLTUICUDPAdapter.FragmentSet) obj);
    }
}
