/*
 * Wraps one of three static calls as a deferred no-argument invoke(), carrying that call's single
 * argument in target, with kind choosing the call when invoke() runs.
 */
package com.CalreZa.KLNEKit.DNS;

import di.a_2;

import java.util.LinkedHashMap;
import java.util.List;

public final class ConfigListDispatch implements a_2 {
    // Selects which call invoke() makes.
    public final int kind;
    public final Object target;

    public ConfigListDispatch(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                return KLDNSManager.KLDNSConfig.collectEncryptedEndpointNames((KLDNSManager.KLDNSConfig) target);
            case 1:
                return KLDNSManager.notifyQueryDNSResults((List) target);
            // Any kind other than 0 or 1 ends up here, so target must then be a LinkedHashMap or
            // the cast throws ClassCastException.
            default:
                return KLDNSManager.pushDNSRecordLocked2((LinkedHashMap) target);
        }
    }
}
