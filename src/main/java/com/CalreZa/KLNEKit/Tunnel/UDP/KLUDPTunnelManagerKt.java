/*
 * Holds one fixed IPv4 address string; as a compile-time constant it is copied into every class
 * that reads it, so those classes must be rebuilt after a change.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP;

public final class KLUDPTunnelManagerKt {
    public static final String KLPolicyUDPSourceHost = "198.18.0.7";
}
