package com.CalreZa.KLNEKit.Network;

import ci.a_2;

public interface KLGRPCMultiFlushScheduler {
    /**
     * Keep the returned handle to cancel the action later.
     */
    KLGRPCScheduledFlush schedule(long delay, a_2 action);
}
