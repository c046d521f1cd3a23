/*
 * Stores an int code and one object and defers a KLDNSManager description, either of a local DNS
 * request or of a raw byte packet, depending on mode.
 */
package com.CalreZa.KLNEKit.DNS;

import ci.Thunk;

public final class DnsRequestTask implements Thunk {
    // 0 takes a local request, any other value a raw packet.
    public final int mode;
    public final Object redirect;
    public final int code;

    public DnsRequestTask(int code, Object redirect, int mode) {
        this.mode = mode;
        this.redirect = redirect;
        this.code = code;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            default:
                return KLDNSManager.describePacket(this.code, (byte[])this.redirect);
            // Mode 0 breaks out; the request call takes code second, while the packet call takes
            // it first.
            case 0:
                break;
        }
        return KLDNSManager.describeRequest((KLDNSManager.KLLocalDNSRequest)this.redirect, this.code);
    }
}
