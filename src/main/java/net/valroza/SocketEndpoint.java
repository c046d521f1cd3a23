/*
 * Base class for socket endpoints; each subclass reports its SocketAddress through address().
 */
package net.valroza;

import java.net.SocketAddress;

public abstract class SocketEndpoint {
    public abstract SocketAddress address();
}
