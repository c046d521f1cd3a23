/*
 * A handle for a scheduled flush whose only operation is cancelling it.
 */
package com.CalreZa.KLNEKit.Network;

public interface KLGRPCScheduledFlush {
    void cancel();
}
