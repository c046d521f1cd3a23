/*
 * Captures a payload, two host and port pairs and a flags int, so that a call runs when invoke()
 * is called. That call goes to a KLDirectUDPAdapter, KLMonoUDPAdapter, KLSS2022UDPAdapter or
 * KLSSUDPAdapter, or for any other caseId to a KLLwIPContextRuntime. target and bytes are plain
 * Objects, cast per case to what the chosen receiver needs.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

import com.CalreZa.KLNEKit.Utils.KLLwIPContextRuntime;

public final class UDPSendTask implements ci.a_2 {
    public final Object target;
    public final int port;
    public final int caseId;
    public final Object bytes;
    public final String host;
    public final int peerPort;
    public final int flags;
    public final String peerHost;

    /**
     * Sets caseId 0 and takes target before the endpoints; the general constructor instead takes
     * target and bytes first and a caller-chosen caseId.
     */
    public UDPSendTask(KLDirectUDPAdapter target, String host, int port, String peerHost, int peerPort, int flags, byte[] bytes) {
        this.caseId = 0;
        this.target = target;
        this.host = host;
        this.port = port;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
        this.flags = flags;
        this.bytes = bytes;
    }

    public UDPSendTask(Object target, Object bytes, String host, int port, String peerHost, int peerPort, int flags, int caseId) {
        this.caseId = caseId;
        this.target = target;
        this.bytes = bytes;
        this.host = host;
        this.port = port;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
        this.flags = flags;
    }

    /**
     * Sets caseId 3 and takes the endpoints before the KLSSUDPAdapter, matching writeDatagram's
     * argument order.
     */
    public UDPSendTask(String host, int port, String peerHost, int peerPort, KLSSUDPAdapter target, int flags, byte[] bytes) {
        this.caseId = 3;
        this.host = host;
        this.port = port;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
        this.target = target;
        this.flags = flags;
        this.bytes = bytes;
    }

    @Override
    public final Object invoke() {
        switch (caseId) {
            case 0: return KLDirectUDPAdapter.writeInternalNow((KLDirectUDPAdapter) target, host, port, peerHost, peerPort, flags, (byte[]) bytes);
            case 1: return KLMonoUDPAdapter.writeUDPData((KLMonoUDPAdapter)target, (byte[])bytes, host, port, peerHost, peerPort, flags);
            case 2: return KLSS2022UDPAdapter.writeUDPData((KLSS2022UDPAdapter) target, (byte[]) bytes, host, port, peerHost, peerPort, flags);
            case 3: return KLSSUDPAdapter.writeDatagram(host, port, peerHost, peerPort, (KLSSUDPAdapter) target, flags, (byte[]) bytes);
            // In this default case bytes must hold a KLLwIPContextRuntime.Lease rather than a byte
            // array, and any caseId above 3 lands here.
            default: return KLLwIPContextRuntime.tcpConnectForRuntime((KLLwIPContextRuntime)target, (KLLwIPContextRuntime.Lease)bytes, host, port, peerHost, peerPort, flags);
        }
    }
}
