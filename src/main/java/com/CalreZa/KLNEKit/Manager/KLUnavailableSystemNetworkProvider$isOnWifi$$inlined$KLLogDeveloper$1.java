/*
 * Supplies the developer-level log message written when isOnWifi is called on the unavailable
 * network provider.
 */
package com.CalreZa.KLNEKit.Manager;

import kotlin.jvm.functions.Function0;

public final class KLUnavailableSystemNetworkProvider$isOnWifi$$inlined$KLLogDeveloper$1 implements Function0 {
    @Override
    public final String invoke() {
        return "System network probing is not implemented on this platform, falling back to false.";
    }
}
