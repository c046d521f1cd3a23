/*
 * Defers one of two KLTailscaleLwIPRuntime write-limit lookups for a runtime, a connection, an int
 * and a handle.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

/* Deferred write-limit lookup for a connection; kind selects which limit. */
public final class ConnectionIntSupplier implements di.a_2 {
    public final int kind;
    public final KLTailscaleLwIPRuntime runtime;
    public final KLTailscaleLwIPConnection connection;
    public final Integer handle;
    public final int timeout;

    /**
     * Timeout comes before handle here, and both are handed to the lookup in that same order.
     */
    public ConnectionIntSupplier(KLTailscaleLwIPRuntime runtime, KLTailscaleLwIPConnection connection, int timeout, Integer handle, int kind) {
        this.kind = kind;
        this.runtime = runtime;
        this.connection = connection;
        this.timeout = timeout;
        this.handle = handle;
    }

    @Override
    public final Object invoke() {
        // Both lookups return int, so the value is autoboxed to Integer on return.
        int result;
        switch (this.kind) {
            case 0:
                result = KLTailscaleLwIPRuntime.nativeWriteTimeout(this.runtime, this.connection, this.timeout, this.handle);
                break;

            // Only kind 0 selects nativeWriteTimeout. Every other kind, such as 1, calls
            // maxWriteBytes with the same four arguments.
            default:
                result = KLTailscaleLwIPRuntime.maxWriteBytes(this.runtime, this.connection, this.timeout, this.handle);
                break;
        }
        return result;
    }
}
