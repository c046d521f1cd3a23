/*
 * Stateless three-argument function that forwards two lists and a Boolean, in the same order, to
 * KLSystemNetworkManager.setDnsOverride.
 */
package com.CalreZa.KLNEKit.Manager;

import functions.ComposeFunction3;

import java.util.List;

public final class TripleListFunction implements ComposeFunction3 {
    @Override
    public Object invoke(Object a, Object b, Object c) {
        return KLSystemNetworkManager.setDnsOverride((List) a, (List) b, (Boolean) c);
    }
}
