/*
 * Two-argument callback bound to a session id. It casts the packet to byte[] and the family to
 * Integer, then calls KLTUNManager.lambda$4 with them and the id.
 */
package com.CalreZa.KLNEKit.TUN.Core;

import kotlin.jvm.functions.Function2;

public final class TUNWriteCallback implements Function2 {
    public final long sessionId;
    public TUNWriteCallback(long sessionId){ this.sessionId = sessionId; }
    @Override
    public final Object invoke(Object packet, Object family) {
        byte[] p = (byte[]) packet; return KLTUNManager.lambda$4((Integer) family, p, sessionId);
    }
}
