/*
 * KLAdapterTestTunnel calls the status method on each change it makes, including the final one,
 * then calls the completion method once with the result.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

// 测试隧道状态变化与完成时的回调; 两个方法默认不做任何事
public interface KLAdapterTestTunnelDelegate {
    public fun adapterTestTunnelDidUpdateStatus(
        tunnel: KLAdapterTestTunnel,
        status: KLAdapterTestTunnelStatus
    ) {}

    public fun adapterTestTunnelDidComplete(
        tunnel: KLAdapterTestTunnel,
        result: KLAdapterTestTunnelResult
    ) {}
}
