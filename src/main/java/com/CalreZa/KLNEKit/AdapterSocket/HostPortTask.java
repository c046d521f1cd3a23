/*
 * Defers a call taking a port and a host name; which constructor is used fixes the kind, and with
 * it the entry point that invoke() reaches.
 */
package com.CalreZa.KLNEKit.AdapterSocket;

import ci.a_2;
import com.CalreZa.KLNEKit.Network.KLAddressFamilyHealth;

// 内部小类：携带端口与主机名的函数适配器；构造参数的顺序决定 kind。
public final class HostPortTask implements a_2 {
    public final int kind;
    public final int port;
    public final String host;

    /**
     * Host first gives kind 0 and reaches buildConnectCommand; port first gives kind 1 and reaches
     * recordSubstitution. Both calls receive the port before the host.
     */
    public HostPortTask(String host, int port) {
        this.kind = 0;
        this.host = host;
        this.port = port;
    }

    public HostPortTask(int port, String host) {
        this.kind = 1;
        this.port = port;
        this.host = host;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                    return KLTUICAdapterSocket.buildConnectCommand(port, host);
            default:
                    return KLAddressFamilyHealth.recordSubstitution(port, host);
        }
    }
}
