/*
 * Defers one KLDNSManager description call on a single stored object, chosen by mode: a
 * KLDNSConfig, a List or a LinkedHashMap.
 */
package com.CalreZa.KLNEKit.DNS;

import java.util.LinkedHashMap;
import java.util.List;

import ci.Thunk;

public final class DnsConfigTask implements Thunk {
    public final Object get;
    // 0 takes a config, 1 a list, any other value a map.
    public final int mode;

    public DnsConfigTask(int mode, Object get) {
        this.mode = mode;
        this.get = get;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            default:
                return KLDNSManager.describeMap((LinkedHashMap)this.get);
            case 0:
                return KLDNSManager.KLDNSConfig.describeConfig((KLDNSManager.KLDNSConfig)this.get);
            // Mode 1 leaves the switch by break, so the list call sits after it; get must then
            // hold a List or the cast throws.
            case 1:
                break;
        }
        return KLDNSManager.describeList((List)this.get);
    }
}
