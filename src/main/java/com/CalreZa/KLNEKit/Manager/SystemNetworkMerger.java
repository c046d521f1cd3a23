/*
 * Three-argument adapter for KLSystemNetworkManager.mergeNetworkStatus, casting two lists and a
 * Boolean and returning its result.
 */
package com.CalreZa.KLNEKit.Manager;

import java.util.List;

public final class SystemNetworkMerger implements di.f_2 {
    public SystemNetworkMerger() {
    }

    @Override
    public final Object invoke(Object object, Object object2, Object object3) {
        return KLSystemNetworkManager.mergeNetworkStatus((List)object, (List)object2, (Boolean)object3);
    }
}
