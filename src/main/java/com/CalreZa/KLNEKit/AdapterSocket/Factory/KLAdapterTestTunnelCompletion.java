/*
 * Callback contract that receives one KLAdapterTestTunnelResult when completion is signalled.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

public interface KLAdapterTestTunnelCompletion {
    public abstract void complete(KLAdapterTestTunnelResult result);
}
