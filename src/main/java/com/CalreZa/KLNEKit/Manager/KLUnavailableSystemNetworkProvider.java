/*
 * Network provider without system probing: it reports not on Wi-Fi, no SSID, no cellular type and
 * an Unknown network type, and leaves BSSID, DNS servers and router IP to the interface defaults.
 */
package com.CalreZa.KLNEKit.Manager;

import com.CalreZa.KLNEKit.Network.KLSystemNetworkType;

import java.util.List;

public final class KLUnavailableSystemNetworkProvider implements KLSystemNetworkProvider {
    @Override
    public String bssid() {
        return KLSystemNetworkProvider.DefaultImpls.bssid(this);
    }

    @Override
    public String cellularType() {
        return null;
    }

    @Override
    public List<String> dnsServers() {
        return KLSystemNetworkProvider.DefaultImpls.dnsServers(this);
    }

    @Override
    public boolean isOnWifi() {
        KLLogManager logManager = KLLogManager.INSTANCE;
        KLLogLevel level = KLLogLevel.Developer;
        // Logs only when the developer level passes the file log level threshold and a log section
        // is enabled; only then is the message object built.
        if (level.getPriority() <= logManager.getFileLogLevel().getPriority() && logManager.getLogSection() != KLLogSection.None.getMask()) {
            logManager.logFromCaller(new KLUnavailableSystemNetworkProvider$isOnWifi$$inlined$KLLogDeveloper$1(), level);
        }
        // Always false, whatever the device's actual connection.
        return false;
    }

    @Override
    public KLSystemNetworkType networkType() {
        return KLSystemNetworkType.Unknown;
    }

    @Override
    public String routerIP() {
        return KLSystemNetworkProvider.DefaultImpls.routerIP(this);
    }

    @Override
    public String ssid() {
        KLLogManager logManager = KLLogManager.INSTANCE;
        KLLogLevel level = KLLogLevel.Developer;
        if (level.getPriority() <= logManager.getFileLogLevel().getPriority() && logManager.getLogSection() != KLLogSection.None.getMask()) {
            logManager.logFromCaller(new KLUnavailableSystemNetworkProvider$ssid$$inlined$KLLogDeveloper$1(), level);
        }
        // Null SSID, after the same guarded developer log.
        return null;
    }
}
