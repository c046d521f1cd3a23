/*
 * Handle returned by the idle timeout scheduler, used to cancel a pending block.
 */
package com.CalreZa.KLNEKit.RawSocket.SSH;

public interface KLSSHIdleTimeoutTask {
    void cancel();
}
