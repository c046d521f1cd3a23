/*
 * Callback interface through which a proxy server reports that it has stopped.
 */
package com.CalreZa.KLNEKit.ProxyServer;

public interface KLProxyServerDelegate {
    void proxyServerDidStop(KLProxyServer server);
}
