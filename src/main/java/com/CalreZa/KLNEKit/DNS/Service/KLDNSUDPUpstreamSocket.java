/*
 * Describes an upstream UDP socket that connects to a host and port, writes byte arrays, exposes
 * its remote address and delegate, and closes.
 */
package com.CalreZa.KLNEKit.DNS.Service;

import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket;
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocketDelegate;

public interface KLDNSUDPUpstreamSocket {
    void close();

    void connectTo(String remoteHost, int remotePort);

    KLUDPSocketDelegate getDelegate();

    String getRemoteHost();

    Integer getRemotePort();

    boolean isClosed();

    void setDelegate(KLUDPSocketDelegate delegate);

    /** True if this upstream socket wraps the given socket. */
    boolean wraps(KLUDPSocket socket);

    void write(byte[] data);
}
