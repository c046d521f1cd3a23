/*
 * Boolean test of a UDP flow entry against a float cutoff, made by one of four static
 * KLUDPTunnelManager checks chosen by kind; the result comes back boxed as Boolean.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP;

// Tests one kind of flow entry against the cutoff, chosen by kind.
public final class UDPFlowPredicate implements functions.Function1 {
    @Override
    public final Object invoke(Object o) {
        boolean stale;
        // The argument's type must match the kind: kind 0 expects FlowMember, 1 FlowReverseName, 2
        // FlowProcessOwner and any other value FlowBytes, or the cast throws ClassCastException.
        switch (this.kind) {
            case 0: {
                stale = KLUDPTunnelManager.isFlowMemberStale(this.cutoff, (KLUDPTunnelManager.FlowMember) o);
                break;
            }
            case 1: {
                stale = KLUDPTunnelManager.isReverseNameStale(this.cutoff, (KLUDPTunnelManager.FlowReverseName) o);
                break;
            }
            case 2: {
                stale = KLUDPTunnelManager.isProcessOwnerStale(this.cutoff, (KLUDPTunnelManager.FlowProcessOwner) o);
                break;
            }
            default: {
                stale = KLUDPTunnelManager.isFlowBytesStale(this.cutoff, (KLUDPTunnelManager.FlowBytes) o);
                break;
            }
        }
        return stale;
    }

    /**
     * The same cutoff is passed unchanged to whichever check runs.
     */
    public UDPFlowPredicate(float cutoff, int kind) {
        this.kind = kind;
        this.cutoff = cutoff;
    }

    public final int kind;
    public final float cutoff;
}
