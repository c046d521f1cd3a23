/*
 * Log sections, each with an int bit mask, so masks can be combined with OR and tested with AND.
 */
package com.CalreZa.KLNEKit.Manager;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLLogSection {
    /**
     * All is -1, with every bit set, so ANDing it with any section mask except None's is nonzero.
     * None is 0 and matches nothing.
     */
    All(-1),
    None(0),
    DNS(1),
    Tunnel(2),
    HTTPProxy(4),
    Socks5Proxy(8),
    HTTPServer(16),
    Socks5Server(32),
    SSL(64),
    Shadowsocksr(128),
    Policy(256),
    Factory(512),
    Configuration(1024),
    GEOIP(2048),
    Run(4096),
    DB(8192),
    DirectProxy(16384),
    RejectProxy(32768),
    Tool(65536),
    USB(131072),
    Communication(262144),
    TUNSocket(524288),
    TUNServer(1048576),
    TUNTCP(2097152),
    TrojanProxy(4194304),
    VMessProxy(8388608),
    WebSocket(16777216),
    RawUDP(33554432),
    DoH(67108864),
    TCP(134217728),
    /**
     * Each section from DNS to ShadowTLSProxy holds a distinct single bit, e.g. SSL is 64 (bit 6)
     * and ShadowTLSProxy is bit 28.
     */
    ShadowTLSProxy(268435456);  private static final EnumEntries<KLLogSection> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int mask;


    KLLogSection(int mask) {
        this.mask = mask;
    }

    public static EnumEntries<KLLogSection> getEntries() {
        return $ENTRIES;
    }

    public final int getMask() {
        return this.mask;
    }

}
