package com.CalreZa.KLNEKit.RawSocket.TCP;

/**
 * Implemented by sockets that can use TCP Fast Open.
 */
public interface KLFastOpenCapable {
    /**
     * Reports whether TCP Fast Open is switched on for this socket.
     */
    boolean getFastOpen();

    void setFastOpen(boolean fastOpen);
}
