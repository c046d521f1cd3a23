/*
 * Schedules an action after a delay and returns a handle that can cancel it.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface KLGRPCMultiFlushScheduler {
    KLGRPCScheduledFlush schedule(long delay, Function0<Unit> action);
}
