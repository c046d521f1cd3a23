/*
 * Single a_2 implementation that serves as a no-argument factory for many unrelated subsystems,
 * with kind selecting which static method invoke calls. Each case returns whatever its target
 * produces: SSH session factories, a UDP acquire timer, HPACK Huffman tables, a BouncyCastle
 * provider, TUN queues, loaders and stop calls, detector and lookup state, shared IPv4 and IPv6
 * CIDRs, and persistence queues. The instance holds no state besides kind, so a given kind reaches
 * the same target on every call.
 */
package com.CalreZa.KLNEKit.RawSocket.SSH;

import ci.a_2;
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket;
import com.CalreZa.KLNEKit.SSL.HTTP2HpackHuffman;
import com.CalreZa.KLNEKit.SSL.KLSSLUtils;
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager;
import com.CalreZa.KLNEKit.TUN.KLTunLocalDNSTCPHandler;
import com.CalreZa.KLNEKit.TUN.KLTunRuntime;
import com.CalreZa.KLNEKit.TUN.KLTunUdpConnectionManager;
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNKotlinTCPBackend;
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPBackendFactory;
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPTunnelManager;
import com.CalreZa.KLNEKit.Utils.KLEgressIPDetector;
import com.CalreZa.KLNEKit.Utils.KLLocalProcessLookup;
import com.CalreZa.KLNEKit.Utils.KLLwIPContextRuntime;
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils;
import com.CalreZa.KLNEKit.Utils.KLPlatformGate;
import com.CalreZa.KLNEKit.Utils.KLQuickJSNative;
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor;

public final class KLNativeProviderSupplier implements a_2 {
    /**
     * Selectors 0 through 28 each map to their own case; 29 and every value outside that range,
     * negatives included, reach the default branch.
     */
    public final int kind;
    public KLNativeProviderSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Several targets are calls such as stop, await or reset rather than constructors, so
        // invoke can do more than build a value.
        switch (kind) {
            case 0: return KLSSHSessionProvider.defaultSessionFactory();
            case 1: return KLSSHSessionProvider.createSessionFactory();
            case 2: return KLPolicyUDPSocket.createAcquireTimer();
            case 3: return HTTP2HpackHuffman.buildDecodeTable();
            case 4: return HTTP2HpackHuffman.buildEncodeTable();
            case 5: return KLSSLUtils.bundledBouncyCastleProvider();
            case 6: return KLTUNManager.createIoQueue();
            case 7: return KLTUNManager.loadPlatformAdapterLoader();
            case 8: return KLTUNManager.resetAdapterLoaderFactory();
            case 9: return KLTUNManager.stopInternalAsync();
            case 10: return KLTUNManager.stopInternalBlocking();
            case 11: return KLTunLocalDNSTCPHandler.createWorkerQueue();
            case 12: return KLTunRuntime.currentTime();
            case 13: return KLTunUdpConnectionManager.createConnectionQueue();
            case 14: return KLTUNKotlinTCPBackend.createDefaultOpener();
            case 15: return KLTUNTCPBackendFactory.Companion.getSessionOpener();
            case 16: return KLUDPTunnelManager.sharedTunnelQueue();
            case 17: return KLEgressIPDetector.isDrained();
            case 18: return KLEgressIPDetector.awaitPendingDone();
            case 19: return KLEgressIPDetector.resetState();
            case 20: return KLLocalProcessLookup.isPlatformSupported();
            case 21: return KLLocalProcessLookup.lookupRefusalMessage();
            case 22: return KLLwIPContextRuntime.unit();
            case 23: return KLLwIPContextRuntime.createShared();
            case 24: return KLNetworkUtils.sharedTunIPv4Cidr();
            case 25: return KLNetworkUtils.sharedTunIPv6Cidr();
            case 26: return KLPlatformGate.cachedAndroidRuntime();
            case 27: return KLQuickJSNative.currentLibraryResult();
            case 28: return KLServerInfoRedactor.createPersistQueue();
            // Out-of-range kinds also land here, so a mistyped selector returns the redactor's
            // unit result instead of failing.
            default: return KLServerInfoRedactor.unitResult();
        }
    }
}
