package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

public interface KLTailscaleLwIPConnection {
    public String getRemoteAddressForLwIP();

    public int getRemotePortForLwIP();

    public void lwipDidClose(int contextId, int connectionId, int reason);

    public void lwipDidOpen(int contextId, int connectionId, String localAddress, int localPort, String remoteAddress, int remotePort, int protocol);

    public int lwipDidOutput(byte[] packet, int length);

    public void lwipDidReceive(int contextId, int connectionId, byte[] data);

    public void lwipDidWriteComplete(int contextId, int connectionId, int length);
}
