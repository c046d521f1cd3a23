/*
 * Holds the default proxy mode, SYSTEM_VPN, as a shared constant.
 */
package config;

abstract public class AppConstants {
    public static final ProxyMode defaultMode = ProxyMode.SYSTEM_VPN;
}
