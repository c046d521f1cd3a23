/*
 * Provides one shared factory built with mode Reject and the name REJECT. The private constructor
 * prevents other instances.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

public final class KLRejectAdapterFactory extends KLRejectFamilyAdapterFactory {
    public static final KLRejectAdapterFactory INSTANCE = new KLRejectAdapterFactory();

    private KLRejectAdapterFactory() {
        super(KLRejectMode.Reject, "REJECT");
    }
}
