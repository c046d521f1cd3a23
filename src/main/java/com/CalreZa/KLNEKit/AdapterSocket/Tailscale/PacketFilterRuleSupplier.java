/*
 * Defers computing one part of a KLTailscalePacketFilterRule by kind: sources for 0, destinations
 * for 1, ports for 2 and protocols otherwise. Nothing is cached here, so each invoke calls the
 * compute method again.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

/* Deferred packet filter rule value; kind selects which value is computed. */
public final class PacketFilterRuleSupplier implements di.a_2 {
    public final KLTailscalePacketFilterRule rule;
    public final int kind;

    public PacketFilterRuleSupplier(KLTailscalePacketFilterRule rule, int kind) {
        this.kind = kind;
        this.rule = rule;
    }

    @Override // di.a_2
    public final Object invoke() {
        int kind = this.kind;
        KLTailscalePacketFilterRule rule = this.rule;
        switch (kind) {
            case 0:
                return KLTailscalePacketFilterRule.computeSources(rule);
            case 1:
                return KLTailscalePacketFilterRule.computeDestinations(rule);
            case 2:
                return KLTailscalePacketFilterRule.computePorts(rule);
            // Kind 3 and any value outside 0 to 2 compute protocols.
            default:
                return KLTailscalePacketFilterRule.computeProtocols(rule);
        }
    }
}
