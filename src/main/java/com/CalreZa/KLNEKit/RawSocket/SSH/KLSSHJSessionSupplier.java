/*
 * Wraps a session and a kind into an a_2 callback: kind 0 asks whether the session has no
 * channels, kind 1 disconnects it on idle, and any other value touches its activity.
 */
package com.CalreZa.KLNEKit.RawSocket.SSH;

import ci.a_2;

public final class KLSSHJSessionSupplier implements a_2 {
    public final int kind;
    public final KLSSHJSession session;
    public KLSSHJSessionSupplier(KLSSHJSession session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return KLSSHJSession.hasNoChannels(session);
            case 1: return KLSSHJSession.disconnectOnIdle(session);
            default: return KLSSHJSession.touchActivity(session);
        }
    }
}
