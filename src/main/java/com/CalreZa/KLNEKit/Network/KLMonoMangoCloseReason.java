/*
 * Integer close reasons for Mango: none 0, idle timeout 1, busy 2, revoked 3. The private
 * constructor makes INSTANCE the only object.
 */
package com.CalreZa.KLNEKit.Network;

public final class KLMonoMangoCloseReason {
    public static final int BUSY = 2;
    public static final KLMonoMangoCloseReason INSTANCE = new KLMonoMangoCloseReason();
    public static final int IDLE_TIMEOUT = 1;
    public static final int NONE = 0;
    public static final int REVOKED = 3;

    private KLMonoMangoCloseReason() {
    }
}
