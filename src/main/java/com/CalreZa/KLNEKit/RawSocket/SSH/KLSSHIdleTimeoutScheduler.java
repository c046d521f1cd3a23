/*
 * Runs a block after delayMillis and returns a task handle that can cancel it.
 */
package com.CalreZa.KLNEKit.RawSocket.SSH;

import kotlin.jvm.functions.Function0;

public interface KLSSHIdleTimeoutScheduler {
    KLSSHIdleTimeoutTask schedule(long delayMillis, Function0<kotlin.Unit> block);
}
