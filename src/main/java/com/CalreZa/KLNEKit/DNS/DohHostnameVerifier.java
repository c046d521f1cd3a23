/*
 * Hands TLS hostname checks to verifyHostname and returns its boolean result unchanged.
 */
package com.CalreZa.KLNEKit.DNS;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class DohHostnameVerifier implements HostnameVerifier {
    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return KLDoHUtils$queryDNSWithHost$2.verifyHostname(hostname, session);
    }
}
