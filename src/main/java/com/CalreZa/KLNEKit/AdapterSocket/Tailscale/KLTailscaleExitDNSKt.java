/*
 * Empty holder class that declares no fields or methods.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

public final class KLTailscaleExitDNSKt {
}
