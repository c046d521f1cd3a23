/*
 * Holds the parameters of one TCP connect and, when given a native library as the argument, runs
 * the connect on it and returns the integer result boxed. There is no mode; every call takes this
 * one path.
 */
package com.CalreZa.KLNEKit.Utils;

import ci.Function1;

public final class ConnectFunction1Dispatcher implements Function1 {
    public final int flags;
    public final String host;
    public final int family;
    public final int port;
    public final String address;

    /**
     * The constructor order (port, host, family, address, flags) differs from the native call
     * order (host, port, address, family, flags), so a swap between same-typed values compiles
     * silently.
     */
    public ConnectFunction1Dispatcher(int port, String host, int family, String address, int flags) {
        this.host = host;
        this.port = port;
        this.address = address;
        this.family = family;
        this.flags = flags;
    }

    @Override // ci.Function1
    public final Object invoke(Object argument) {
        return Integer.valueOf(KLLwIPNative.invokeTcpConnect(this.host, this.port, this.address, this.family, this.flags, (KLLwIPLibrary) argument));
    }
}
