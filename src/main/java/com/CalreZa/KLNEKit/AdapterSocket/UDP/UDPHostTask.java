/*
 * Defers giving a KLMonoUDPAdapter a host and port: caseId 0 runs handleEndpoint, any other value
 * runs handleEndpointFallback, and invoke returns that handler's result.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

public final class UDPHostTask implements ci.a_2 {
    public final KLMonoUDPAdapter adapter;
    public final int caseId;
    public final String host;
    public final int port;

    public UDPHostTask(KLMonoUDPAdapter adapter, String host, int port, int caseId) {
        this.caseId = caseId;
        this.adapter = adapter;
        this.host = host;
        this.port = port;
    }

    @Override
    public final Object invoke() {
        switch (caseId) {
            case 0: return KLMonoUDPAdapter.handleEndpoint(adapter, host, port);
            default: return KLMonoUDPAdapter.handleEndpointFallback(adapter, host, port);
        }
    }
}
