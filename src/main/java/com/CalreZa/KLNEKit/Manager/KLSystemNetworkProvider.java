package com.CalreZa.KLNEKit.Manager;

import com.CalreZa.KLNEKit.Network.KLSystemNetworkType;

import java.util.List;

import collections.EmptyLists;

public interface KLSystemNetworkProvider {

    String bssid();

    String cellularType();

    List<String> dnsServers();

    boolean isOnWifi();

    KLSystemNetworkType networkType();

    String routerIP();

    String ssid();

    /**
     * Fallbacks for implementers: null for unknown strings and an empty DNS server list.
     */
    public static final class DefaultImpls {
        public static String bssid(KLSystemNetworkProvider provider) {
            return null;
        }

        public static String cellularType(KLSystemNetworkProvider provider) {
            return null;
        }

        public static List<String> dnsServers(KLSystemNetworkProvider provider) {
            return EmptyLists.EMPTY;
        }

        /**
         * With no richer answer, WiFi is reported only when isOnWifi is true; everything else,
         * cellular included, becomes Unknown.
         */
        public static KLSystemNetworkType networkType(KLSystemNetworkProvider provider) {
            return provider.isOnWifi() ? KLSystemNetworkType.WiFi : KLSystemNetworkType.Unknown;
        }

        public static String routerIP(KLSystemNetworkProvider provider) {
            return null;
        }
    }

}
