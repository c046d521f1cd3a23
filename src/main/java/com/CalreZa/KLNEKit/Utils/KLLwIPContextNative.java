/*
 * Abstracts per-context lwIP operations: an availability check, global init and deinit, context
 * creation and destruction, packet input, timer ticks, callback registration, and TCP calls
 * addressed by connection id and generation.
 */
package com.CalreZa.KLNEKit.Utils;

public interface KLLwIPContextNative {
    public boolean isAvailable();

    public int init();

    public void deinit();

    /**
     * Takes a KLLwIPContextConfig object, where lwip_bridge_context_create takes separate address,
     * netmask, IPv6 flag and IPv6 address arguments.
     */
    public int createContext(KLLwIPContextConfig config);

    public int destroyContext(int contextId);

    public int inputPacket(int contextId, byte[] packet);

    public void timerTick();

    public void setContextCallbacks(LwipContextOutputCallback outputCallback, LwipContextTCPOpenCallback openCallback, LwipContextTCPDataCallback dataCallback, LwipContextTCPCloseCallback closeCallback);

    public void setContextTCPWriteCallback(LwipContextTCPWriteCompleteCallback writeCallback);

    public int tcpConnect(int contextId, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort, int flags);

    public int tcpWrite(int connectionId, int generation, byte[] data);

    public int tcpReadAck(int connectionId, int generation, int length);

    public int tcpOutput(int connectionId, int generation);

    /**
     * Close and abort take a boxed Integer generation, so the type accepts null, unlike the int
     * generation used by write, read ack and output.
     */
    public int tcpClose(int connectionId, Integer generation);

    public int tcpAbort(int connectionId, Integer generation);
}
