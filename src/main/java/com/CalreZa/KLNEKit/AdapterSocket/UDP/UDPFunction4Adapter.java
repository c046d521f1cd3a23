/*
 * Four-argument callback that fixes a string, a flag, a list and a KLSS2022UDPAdapter when built;
 * invoke unboxes the first two arguments to booleans and passes all eight values to
 * KLSS2022UDPAdapter.pinServerAddressResolved.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

import java.util.List;

public final class UDPFunction4Adapter implements ci.g_2 {
    public final KLSS2022UDPAdapter adapter;
    public final Object list;
    public final String str;
    public final boolean bool;

    public UDPFunction4Adapter(String str, boolean bool, List list, KLSS2022UDPAdapter adapter) {
        this.str = str;
        this.bool = bool;
        this.list = list;
        this.adapter = adapter;
    }

    @Override
    public final Object invoke(Object first, Object second, Object third, Object fourth) {
        // A null first or second argument throws NullPointerException on unboxing.
        boolean bool1 = (Boolean) first;
        boolean bool2 = (Boolean) second;
        return KLSS2022UDPAdapter.pinServerAddressResolved(str, bool, (List) list, adapter, bool1, bool2, (List) third, (ci.c_2) fourth);
    }
}
