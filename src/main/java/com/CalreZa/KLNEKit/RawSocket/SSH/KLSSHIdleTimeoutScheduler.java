package com.CalreZa.KLNEKit.RawSocket.SSH;

import ci.a_2;

public interface KLSSHIdleTimeoutScheduler {
    /**
     * Schedules block to run after delayMillis and returns a task that can cancel it.
     */
    KLSSHIdleTimeoutTask schedule(long delayMillis, a_2 block);
}
