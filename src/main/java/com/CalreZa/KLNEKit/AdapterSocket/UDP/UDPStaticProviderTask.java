/*
 * Holds nothing but a case number; invoke() calls the matching argument-free static method and
 * returns its result. One class thus covers thirty separate calls across the UDP adapters,
 * WireGuard constants, communication managers, configuration import, controller server, DNS
 * server, scripting, HTTP/3 pool and address-family health code.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.WireGuardConstants;
import com.CalreZa.KLNEKit.Communication.KLComClientManager;
import com.CalreZa.KLNEKit.Communication.KLComServerManager;
import com.CalreZa.KLNEKit.Communication.KLComServerSession;
import com.CalreZa.KLNEKit.Configurations.Import.KLConfigImporter;
import com.CalreZa.KLNEKit.Configurations.Import.KLYAMLParser;
import com.CalreZa.KLNEKit.Controller.KLControllerServer;
import com.CalreZa.KLNEKit.DNS.Service.KLDNSUDPServer;
import com.CalreZa.KLNEKit.JavaScript.KLSJSHTTPClient;
import com.CalreZa.KLNEKit.JavaScript.KLSJSPersistentStore;
import com.CalreZa.KLNEKit.Network.HTTP3.KLURLSessionHTTP3Pool;
import com.CalreZa.KLNEKit.Network.KLAddressFamilyHealth;

public final class UDPStaticProviderTask implements ci.a_2 {
    public final int caseId;

    /**
     * The count argument is stored as caseId and used only to pick the call.
     */
    public UDPStaticProviderTask(int count) {
        this.caseId = count;
    }

    @Override
    public final Object invoke() {
        // A caller's number is the only link to its method, so renumbering or reordering these
        // cases changes what every existing caller gets back.
        switch (caseId) {
            // Cases 0 to 6 reach adapter classes in this package; from 7 on, the calls reach other
            // packages.
            case 0: return KLMonoUDPAdapter.createQueue();
            case 1: return KLMonoUDPAdapter.createSocket();
            case 2: return KLSS2022UDPAdapter.createSsQueue();
            case 3: return KLSSRUDPAdapter.createSsrQueue();
            case 4: return KLSSRUDPAdapter.createSocket();
            case 5: return KLTUICUDPAdapter.createQueue();
            case 6: return com.CalreZa.KLNEKit.AdapterSocket.UDP.KLTrojanUDPAdapter.newTCPSocket();
            case 7: return WireGuardConstants.computeInitialChainingKey();
            case 8: return WireGuardConstants.computeInitialHash();
            case 9: return KLComClientManager.loadUsbProviderLoaderService();
            case 10: return KLComClientManager.loadUsbProviderService();
            case 11: return KLComServerManager.createUsbProviderLoader();
            case 12: return KLComServerManager.defaultPassword();
            case 13: return KLComServerManager.localDefaultPassword();
            case 14: return KLComServerManager.loadDefaultUsbProvider();
            case 15: return KLComServerManager.currentPassword();
            case 16: return KLComServerSession.recordTrafficEnabled();
            case 17: return KLComServerSession.mitmEnabled();
            case 18: return KLConfigImporter.extractArrayRules2();
            case 19: return KLYAMLParser.yamlLoader();
            case 20: return KLControllerServer.sharedInProcessExecutor();
            case 21: return KLDNSUDPServer.createSenderFindQueue();
            case 22: return KLDNSUDPServer.createUpstreamSocket();
            case 23: return KLSJSHTTPClient.createClient();
            case 24: return KLSJSPersistentStore.storeFile2();
            case 25: return KLSJSPersistentStore.scriptStoreFile2();
            case 26: return KLURLSessionHTTP3Pool.clockMillis();
            case 27: return KLURLSessionHTTP3Pool.currentMillis();
            case 28: return KLAddressFamilyHealth.createTimer();
            // Any caseId not listed, including negatives and values above 28, runs resetOnQueue.
            default: return KLAddressFamilyHealth.resetOnQueue();
        }
    }
}
