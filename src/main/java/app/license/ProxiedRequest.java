/*
 * Deferred POST through a given proxy. Invoking it builds a java.net.Proxy from the EngineProxy's
 * type, host and port, then returns whatever LicenseGate.sendPost gives for the stored birthDate
 * and deviceId, 15000 as the fourth argument, and the DNS dispatcher. Both classId branches make
 * the same call.
 */
package app.license;

import java.net.InetSocketAddress;
import java.net.Proxy;

import functions.Thunk;
import com.CalreZa.KLNEKit.DNS.Service.KLDNSDispatchCallable;

public final class ProxiedRequest implements Thunk {
    public final int $r8$classId;
    public final String $birthDate;
    public final KLDNSDispatchCallable $dnsDispatcher;
    public final String $deviceId;
    public final EngineProxy $proxy;
    public final LicenseGate this$0;

    public ProxiedRequest(LicenseGate licenseGate, String birthDate, String deviceId, EngineProxy engineProxy, KLDNSDispatchCallable dnsDispatcher, int classId) {
        this.$r8$classId = classId;
        this.this$0 = licenseGate;
        this.$birthDate = birthDate;
        this.$deviceId = deviceId;
        this.$proxy = engineProxy;
        this.$dnsDispatcher = dnsDispatcher;
    }

    @Override
    public final Object invoke() {
        switch (this.$r8$classId) {
            case 0:
                // new InetSocketAddress(host, port) tries to resolve the host name at this point,
                // so a lookup happens on each invoke; a port outside 0 to 65535 throws
                // IllegalArgumentException.
                Proxy proxy = new Proxy(this.$proxy.type, new InetSocketAddress(this.$proxy.host, this.$proxy.port));
                return this.this$0.sendPost(this.$birthDate, this.$deviceId, proxy, 15000, this.$dnsDispatcher);
            default:
                Proxy proxy2 = new Proxy(this.$proxy.type, new InetSocketAddress(this.$proxy.host, this.$proxy.port));
                return this.this$0.sendPost(this.$birthDate, this.$deviceId, proxy2, 15000, this.$dnsDispatcher);
        }
    }
}
