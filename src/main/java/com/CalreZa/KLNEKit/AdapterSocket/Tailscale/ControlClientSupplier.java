/*
 * Supplier that holds no state and returns the result of KLTailscaleControlClient.initialValue on
 * each get.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import java.util.function.Supplier;

public final class ControlClientSupplier implements Supplier {
    @Override
    public final Object get() {
        return KLTailscaleControlClient.initialValue();
    }
}
