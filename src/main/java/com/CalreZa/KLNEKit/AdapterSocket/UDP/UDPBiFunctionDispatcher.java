/*
 * BiFunction whose apply passes the stored target and both arguments to one of two
 * KLBaseUDPAdapter.Companion merge helpers, chosen by caseId.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

public final class UDPBiFunctionDispatcher implements java.util.function.BiFunction {
    public final int caseId;
    public final ci.e_2 target;

    public UDPBiFunctionDispatcher(int caseId, ci.e_2 target) {
        this.caseId = caseId;
        this.target = target;
    }

    @Override
    public final Object apply(Object first, Object second) {
        int caseId = this.caseId;
        ci.e_2 target = this.target;
        switch (caseId) {
            // The target is cast per case, to UDPFunction2Dispatcher here and to af.m_2 otherwise,
            // so a target of the wrong type makes apply throw ClassCastException.
            case 0: return KLBaseUDPAdapter.Companion.invokeUnregisterMerge((com.CalreZa.KLNEKit.AdapterSocket.UDP.UDPFunction2Dispatcher) target, first, second);
            default: return KLBaseUDPAdapter.Companion.invokeRegisterMerge((af.m_2) target, first, second);
        }
    }
}
