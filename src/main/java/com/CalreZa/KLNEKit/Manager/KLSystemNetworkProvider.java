/*
 * Describes the current system network. Implementers must supply isOnWifi and ssid, while the
 * other queries default to DefaultImpls, which returns null, an empty list, or a type derived from
 * isOnWifi.
 */
package com.CalreZa.KLNEKit.Manager;

import com.CalreZa.KLNEKit.Network.KLSystemNetworkType;

import java.util.List;

import java.util.Collections;

public interface KLSystemNetworkProvider {

    default String bssid() {
        return DefaultImpls.bssid(this);
    }

    default String cellularType() {
        return DefaultImpls.cellularType(this);
    }

    default List<String> dnsServers() {
        return DefaultImpls.dnsServers(this);
    }

    boolean isOnWifi();

    /**
     * The default type depends on isOnWifi alone: WiFi when it is true and Unknown otherwise,
     * never a cellular type.
     */
    default KLSystemNetworkType networkType() {
        return DefaultImpls.networkType(this);
    }

    default String routerIP() {
        return DefaultImpls.routerIP(this);
    }

    String ssid();

    public static final class DefaultImpls {
        public static String bssid(KLSystemNetworkProvider provider) {
            return null;
        }

        public static String cellularType(KLSystemNetworkProvider provider) {
            return null;
        }

        /**
         * Collections.emptyList is immutable, so a caller that adds to the default result gets
         * UnsupportedOperationException.
         */
        public static List<String> dnsServers(KLSystemNetworkProvider provider) {
            return Collections.emptyList();
        }

        public static KLSystemNetworkType networkType(KLSystemNetworkProvider provider) {
            return provider.isOnWifi() ? KLSystemNetworkType.WiFi : KLSystemNetworkType.Unknown;
        }

        public static String routerIP(KLSystemNetworkProvider provider) {
            return null;
        }
    }

}
